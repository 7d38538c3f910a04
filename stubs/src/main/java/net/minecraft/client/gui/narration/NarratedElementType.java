// Stand-in for Minecraft's NarratedElementType: the kinds of text a narrator reads for an element.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE, POSITION, HINT, USAGE
}
