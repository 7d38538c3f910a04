// Stand-in for Minecraft's ShaderInstance: a named GPU program handle (no program behind it).
package net.minecraft.client.renderer;

public class ShaderInstance implements AutoCloseable {

    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

    @Override
    public void close() {
    }
}
