// Stand-in for Minecraft's OptionInstance (not served here): one named client setting holding a value.
package net.minecraft.client;

public class OptionInstance<T> {
    private final String key;
    private T value;

    public OptionInstance(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public T get() { return value; }
    /**
     * No value check and no update callback here, unlike the game's setter.
     */
    public void set(T value) { this.value = value; }
    public String key() { return key; }
}
