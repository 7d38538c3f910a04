// Stand-in for Minecraft's Font: measures and wraps styled text with fixed pixel advances; GuiGraphics draws with the same advances.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.client.gui.font.FontSet;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class Font {

    public final int lineHeight = 9;
    /** The glyph sources per font family (kept; every family uses the built-in advances). */
    private final Function<ResourceLocation, FontSet> fonts;
    /**
     * Kept but never read in this stub, so no glyph is ever filtered, unlike Minecraft's Font,
     * which uses the flag when it picks glyphs.
     */
    private final boolean filterFishyGlyphs;

    public Font(Function<ResourceLocation, FontSet> fonts, boolean filterFishyGlyphs) {
        this.fonts = fonts;
        this.filterFishyGlyphs = filterFishyGlyphs;
    }

    /** Pixels a code point advances the pen, 1 pixel of spacing included; bold adds one. */
    public static int advance(int codePoint, Style style) {
        // Widths come from this fixed table for every font family and code point, and the fonts
        // function is never asked. Minecraft's Font takes each width from the glyph providers of
        // the style's font, so text in other fonts or scripts measures differently in this stub.
        int base = switch (codePoint) {
            case ' ' -> 4;
            case '.', ',', ':', ';', '!', '\'', '|', 'i' -> 2;
            case 'l', '`' -> 3;
            case 'I', 't', '[', ']', '(', ')', '{', '}', '"', '*' -> 4;
            case 'f', 'k', '<', '>' -> 5;
            case '@', '~' -> 7;
            case '\n' -> 0;
            default -> 6;
        };
        return base + (style.isBold() && base > 0 ? 1 : 0);
    }

    public int width(String text) {
        return width(FormattedCharSequence.forward(text, Style.EMPTY));
    }

    public int width(FormattedText text) {
        return width(sequence(text));
    }

    public int width(FormattedCharSequence text) {
        int[] width = {0};
        text.accept((index, style, codePoint) -> {
            width[0] += advance(codePoint, style);
            return true;
        });
        return width[0];
    }

    /** The longest prefix of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int width = 0;
        int i = 0;
        while (i < text.length()) {
            int codePoint = text.codePointAt(i);
            width += advance(codePoint, Style.EMPTY);
            if (width > maxWidth) break;
            i += Character.charCount(codePoint);
        }
        return text.substring(0, i);
    }

    /** Styled text as one sequence of styled code points. */
    public static FormattedCharSequence sequence(FormattedText text) {
        List<FormattedCharSequence> parts = new ArrayList<>();
        text.visit((style, piece) -> {
            parts.add(FormattedCharSequence.forward(piece, style));
            return Optional.empty();
        }, Style.EMPTY);
        return parts.size() == 1 ? parts.getFirst() : FormattedCharSequence.composite(parts);
    }

    /** Word-wraps the text into lines no wider than maxWidth (a single over-long word is cut); '\n' breaks. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<Integer> points = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        sequence(text).accept((index, style, codePoint) -> {
            points.add(codePoint);
            styles.add(style);
            return true;
        });
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start < points.size() || lines.isEmpty()) {
            int width = 0;
            int end = start;
            int lastSpace = -1;
            boolean newline = false;
            while (end < points.size()) {
                int codePoint = points.get(end);
                if (codePoint == '\n') {
                    newline = true;
                    break;
                }
                int next = width + advance(codePoint, styles.get(end));
                if (next > maxWidth && end > start) break;
                if (codePoint == ' ') lastSpace = end;
                width = next;
                end++;
            }
            int cut = end;
            int resume = end;
            if (newline) {
                resume = end + 1;
            } else if (end < points.size() && lastSpace > start) {
                // Break at the last space; the space itself is dropped.
                cut = lastSpace;
                resume = lastSpace + 1;
            }
            lines.add(line(points, styles, start, cut));
            start = resume;
            if (newline && start == points.size()) lines.add(FormattedCharSequence.EMPTY);
        }
        return lines;
    }

    private static FormattedCharSequence line(List<Integer> points, List<Style> styles, int from, int to) {
        List<FormattedCharSequence> runs = new ArrayList<>();
        int i = from;
        while (i < to) {
            Style style = styles.get(i);
            StringBuilder run = new StringBuilder();
            while (i < to && styles.get(i).equals(style)) run.appendCodePoint(points.get(i++));
            runs.add(FormattedCharSequence.forward(run.toString(), style));
        }
        if (runs.isEmpty()) return FormattedCharSequence.EMPTY;
        return runs.size() == 1 ? runs.getFirst() : FormattedCharSequence.composite(runs);
    }
}
