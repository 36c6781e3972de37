// Stand-in for the host's net.minecraft.client.renderer.ShaderInstance, not the real class.
package net.minecraft.client.renderer;

public class ShaderInstance implements AutoCloseable {
    private final String name;

    public ShaderInstance(String name) { this.name = name; }

    @Override public void close() { }
}
