// Stand-in for Minecraft's TextColor: an RGB text colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import org.jetbrains.annotations.Nullable;

public record TextColor(int value) {
    public static TextColor fromRgb(int rgb) { return new TextColor(rgb & 0xFFFFFF); }

    public static @Nullable TextColor fromLegacyFormat(ChatFormatting format) {
        Integer c = format.getColor();
        return c == null ? null : fromRgb(c);
    }

    public int getValue() { return value; }

    /**
     * Always hex; Minecraft names legacy colours instead.
     */
    public String serialize() { return String.format("#%06X", value); }
}
