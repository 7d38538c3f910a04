// Stand-in for Minecraft's FontSet: the glyph source of one font family (all families share the built-in metrics here).
package net.minecraft.client.gui.font;

import net.minecraft.resources.ResourceLocation;

public class FontSet implements AutoCloseable {

    private final ResourceLocation name;

    public FontSet(ResourceLocation name) {
        this.name = name;
    }

    @Override
    public void close() {
    }
}
