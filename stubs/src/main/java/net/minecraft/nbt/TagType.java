// Stand-in for Minecraft's NBT TagType (not served here): names an NBT type by its id.
package net.minecraft.nbt;

public final class TagType<T extends Tag> {
    private static final String[] NAMES = {"END", "BYTE", "SHORT", "INT", "LONG", "FLOAT", "DOUBLE", "BYTE[]", "STRING", "LIST", "COMPOUND", "INT[]", "LONG[]"};
    private static final TagType<?>[] TYPES = new TagType<?>[NAMES.length];
    private final byte id;

    private TagType(byte id) {
        this.id = id;
    }

    public static TagType<?> of(byte id) {
        if (id < 0 || id >= TYPES.length) return new TagType<>(id);
        synchronized (TYPES) {
            if (TYPES[id] == null) TYPES[id] = new TagType<>(id);
            return TYPES[id];
        }
    }

    public byte getId() { return id; }

    public String getName() { return id >= 0 && id < NAMES.length ? NAMES[id] : "UNKNOWN_" + id; }

    /**
     * Upper-cases the whole name, giving TAG_BYTE or TAG_BYTE[], while Minecraft's types report
     * names such as TAG_Byte and TAG_Byte_Array.
     */
    public String getPrettyName() { return "TAG_" + getName(); }

    @Override
    public String toString() { return getPrettyName(); }
}
