// Stand-in for Minecraft's ComponentSerialization (not served here): Component <-> JSON-shaped data ({"text"|"translate", "with", style keys, "extra"}).
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Decoder;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.Encoder;
import com.mojang.serialization.JsonOps;
import io.netty.buffer.ByteBuf;
import java.util.Optional;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = Codec.of(
            new Encoder<>() {
                @Override
                public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) {
                    return DataResult.success(JsonOps.INSTANCE.convertTo(ops, toJson(input)));
                }
            },
            new Decoder<>() {
                @Override
                public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
                    try {
                        return DataResult.success(Pair.of(fromJson(ops.convertTo(JsonOps.INSTANCE, input)), ops.empty()));
                    } catch (RuntimeException e) {
                        return DataResult.error(() -> "Not a component: " + input + " (" + e.getMessage() + ")");
                    }
                }
            });
    /**
     * Minecraft's flat codec stores a component as one JSON string; this stub reuses the
     * structured codec.
     */
    public static final Codec<Component> FLAT_CODEC = CODEC;
    /**
     * Minecraft sends components as NBT over a registry-aware buffer; this stub sends them as JSON
     * text, and the trusted codec below is the same one.
     */
    public static final StreamCodec<ByteBuf, Component> STREAM_CODEC = ByteBufCodecs.stringUtf8(262144)
            .map(s -> fromJson(JsonParser.parseString(s)), c -> toJson(c).toString());
    public static final StreamCodec<ByteBuf, Component> TRUSTED_STREAM_CODEC = STREAM_CODEC;
    public static final StreamCodec<ByteBuf, Optional<Component>> OPTIONAL_STREAM_CODEC = ByteBufCodecs.optional(STREAM_CODEC);

    private ComponentSerialization() {
    }

    public static JsonElement toJson(Component c) {
        JsonObject o = new JsonObject();
        if (c.getContents() instanceof TranslatableContents t) {
            o.addProperty("translate", t.getKey());
            if (t.getFallback() != null) o.addProperty("fallback", t.getFallback());
            if (t.getArgs().length > 0) {
                JsonArray with = new JsonArray();
                for (Object a : t.getArgs()) {
                    if (a instanceof Component ac) with.add(toJson(ac));
                    else if (a instanceof Number n) with.add(n);
                    else if (a instanceof Boolean b) with.add(b);
                    else with.add(String.valueOf(a));
                }
                o.add("with", with);
            }
        } else if (c.getContents() instanceof PlainTextContents p) {
            o.addProperty("text", p.text());
        } else {
            // Contents that Minecraft serializes besides plain and translatable text, such as
            // score, selector, keybind and NBT, come out as empty text here.
            o.addProperty("text", "");
        }
        Style s = c.getStyle();
        if (s.getColor() != null) o.addProperty("color", s.getColor().serialize());
        if (s.getShadowColor() != null) o.addProperty("shadow_color", s.getShadowColor());
        if (s.boldRaw() != null) o.addProperty("bold", s.boldRaw());
        if (s.italicRaw() != null) o.addProperty("italic", s.italicRaw());
        if (s.underlinedRaw() != null) o.addProperty("underlined", s.underlinedRaw());
        if (s.strikethroughRaw() != null) o.addProperty("strikethrough", s.strikethroughRaw());
        if (s.obfuscatedRaw() != null) o.addProperty("obfuscated", s.obfuscatedRaw());
        if (s.getInsertion() != null) o.addProperty("insertion", s.getInsertion());
        if (s.fontRaw() instanceof FontDescription.Resource r) o.addProperty("font", r.id().toString());
        if (!c.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            for (Component sib : c.getSiblings()) extra.add(toJson(sib));
            o.add("extra", extra);
        }
        if (o.size() == 1 && o.has("text")) return new JsonPrimitive(o.get("text").getAsString());
        return o;
    }

    public static Component fromJson(JsonElement json) {
        if (json.isJsonPrimitive()) return Component.literal(json.getAsString());
        if (json.isJsonArray()) {
            MutableComponent out = null;
            for (JsonElement e : json.getAsJsonArray()) {
                Component c = fromJson(e);
                if (out == null) out = c.copy();
                else out.append(c);
            }
            return out == null ? Component.empty() : out;
        }
        JsonObject o = json.getAsJsonObject();
        MutableComponent c;
        if (o.has("translate")) {
            Object[] args = new Object[0];
            if (o.has("with")) {
                JsonArray with = o.getAsJsonArray("with");
                args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) {
                    JsonElement a = with.get(i);
                    args[i] = a.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber() ? a.getAsNumber()
                            : a.isJsonPrimitive() && a.getAsJsonPrimitive().isBoolean() ? (Object) a.getAsBoolean() : fromJson(a);
                }
            }
            String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
            c = MutableComponent.create(new TranslatableContents(o.get("translate").getAsString(), fallback, args));
        } else {
            c = Component.literal(o.has("text") ? o.get("text").getAsString() : "");
        }
        Style s = Style.EMPTY;
        if (o.has("color")) s = s.withColor(TextColor.parseColor(o.get("color").getAsString()).result().orElse(null));
        if (o.has("shadow_color")) s = s.withShadowColor(o.get("shadow_color").getAsInt());
        if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
        if (o.has("italic")) s = s.withItalic(o.get("italic").getAsBoolean());
        if (o.has("underlined")) s = s.withUnderlined(o.get("underlined").getAsBoolean());
        if (o.has("strikethrough")) s = s.withStrikethrough(o.get("strikethrough").getAsBoolean());
        if (o.has("obfuscated")) s = s.withObfuscated(o.get("obfuscated").getAsBoolean());
        if (o.has("insertion")) s = s.withInsertion(o.get("insertion").getAsString());
        if (o.has("font")) s = s.withFont(new FontDescription.Resource(Identifier.parse(o.get("font").getAsString())));
        c.setStyle(s);
        if (o.has("extra")) for (JsonElement e : o.getAsJsonArray("extra")) c.append(fromJson(e));
        return c;
    }
}
