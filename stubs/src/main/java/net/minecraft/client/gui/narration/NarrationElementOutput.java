// Stand-in for Minecraft's NarrationElementOutput: collects what an element would have narrated.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {

    void add(NarratedElementType type, Component text);
}
