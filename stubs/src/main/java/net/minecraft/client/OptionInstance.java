// Stand-in for the host class net.minecraft.client.OptionInstance: holds only what this mod calls.
package net.minecraft.client;

public final class OptionInstance<T> {
    private final String key;
    private T value;

    public OptionInstance(String key, T initialValue) {
        this.key = key;
        this.value = initialValue;
    }

    public T m_231551_() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
