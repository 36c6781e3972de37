// Stand-in for the host's net.minecraft.client.OptionInstance, not the real class.
package net.minecraft.client;

/**
 * No setter, unlike the host.
 */
public final class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) { this.value = value; }

    public T m_231551_() { return value; }
}
