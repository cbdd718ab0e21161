// Stand-in for NeoForge's ModConfigSpec, written for this build: a real config (builder with sections and comments, values that get() their loaded value, save() writes TOML).
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;

import net.neoforged.fml.config.IConfigSpec;
import standin.Toml;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private boolean loaded;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
        for (ConfigValue<?> v : values) v.spec = this;
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public void load(Map<String, Object> table, Path file) {
        this.file = file;
        for (ConfigValue<?> v : values) {
            Object raw = lookup(table, v.path);
            // A missing or invalid value becomes the default only in memory and the file is not
            // rewritten; NeoForge corrects the file on load.
            v.accept(raw);
        }
        loaded = true;
    }

    @SuppressWarnings("unchecked")
    private static Object lookup(Map<String, Object> table, List<String> path) {
        Object at = table;
        for (String key : path) {
            if (!(at instanceof Map<?, ?> m)) return null;
            at = ((Map<String, Object>) m).get(key);
        }
        return at;
    }

    /** Writes the current values (with their comments) to the file this spec was loaded for. */
    public void save() {
        if (file == null) return;
        StringBuilder out = new StringBuilder();
        List<String> section = List.of();
        for (ConfigValue<?> v : values) {
            List<String> parent = v.path.subList(0, v.path.size() - 1);
            if (!parent.equals(section)) {
                section = parent;
                out.append('\n');
                String c = sectionComments.get(parent);
                if (c != null) comment(out, c);
                out.append('[').append(String.join(".", parent)).append("]\n");
            }
            if (v.comment != null) comment(out, v.comment);
            if (v.range != null) out.append("# Range: ").append(v.range).append('\n');
            out.append(v.path.get(v.path.size() - 1)).append(" = ").append(Toml.format(v.current)).append('\n');
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, out.toString().stripLeading());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void comment(StringBuilder out, String text) {
        for (String line : text.split("\n", -1)) out.append("# ").append(line).append('\n');
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new java.util.HashMap<>();
        private final List<String> current = new ArrayList<>();
        private String pendingComment;

        public Builder comment(String... lines) {
            pendingComment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            return push(List.of(name.split("\\.")));
        }

        public Builder push(List<String> names) {
            current.addAll(names);
            if (pendingComment != null) {
                sectionComments.put(List.copyOf(current), pendingComment);
                pendingComment = null;
            }
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > current.size()) throw new IllegalArgumentException("Attempted to pop " + count + " times, only " + current.size() + " pushes");
            for (int i = 0; i < count; i++) current.remove(current.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = pendingComment;
            pendingComment = null;
            values.add(value);
            return value;
        }

        private List<String> path(String name) {
            List<String> p = new ArrayList<>(current);
            p.addAll(Arrays.asList(name.split("\\.")));
            return List.copyOf(p);
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path(path), defaultValue));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> type = defaultValue instanceof List<?> ? List.class : defaultValue.getClass();
            return define(path, defaultValue, o -> o != null && type.isInstance(o));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(path(path), () -> defaultValue, validator, null));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path(path), defaultValue, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            Predicate<Object> whole = o -> o instanceof List<?> l && l.stream().allMatch(elementValidator);
            return add(new ConfigValue<>(path(path), () -> defaultValue, whole, null));
        }

        public ModConfigSpec build() {
            if (!current.isEmpty()) throw new IllegalStateException("Missing pop(): still in " + current);
            return new ModConfigSpec(List.copyOf(values), Map.copyOf(sectionComments));
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T o = consumer.apply(this);
            return Pair.of(o, build());
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        final String range;
        String comment;
        ModConfigSpec spec;
        T current;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier, Predicate<Object> validator, String range) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
            this.range = range;
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        @Override
        public T get() {
            if (spec == null || !spec.loaded) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            }
            return current;
        }

        public void set(T value) {
            current = value;
        }

        /** Turns a value read from TOML into this value's type; null when it does not fit. */
        Object convert(Object raw) {
            Object d = getDefault();
            if (raw instanceof Number n) {
                if (d instanceof Integer) return n.intValue();
                if (d instanceof Double) return n.doubleValue();
                if (d instanceof Float) return n.floatValue();
            }
            return raw;
        }

        @SuppressWarnings("unchecked")
        void accept(Object raw) {
            Object v = raw == null ? null : convert(raw);
            current = v != null && validator.test(v) ? (T) v : getDefault();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, () -> defaultValue, o -> o instanceof Boolean, null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, () -> defaultValue, o -> o instanceof Integer i && i >= min && i <= max, "~" + min + " ~ " + max);
        }

        @Override
        Object convert(Object raw) {
            return raw instanceof Number n && n.longValue() == n.doubleValue() && Math.abs(n.longValue()) <= Integer.MAX_VALUE ? n.intValue() : null;
        }
    }
}
