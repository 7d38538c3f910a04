package com.mivitix.sabledrydock.api.ui;

import java.util.OptionalInt;

/**
 * Packed ARGB colors to and from HSV, and to and from the hex text the color picker edits.
 */
public final class DrydockColor {

    private DrydockColor() {
    }

    /**
     * The color as {@code {hue, saturation, value, alpha}}, each in 0..1 (hue below 1). Grey has
     * hue 0.
     */
    public static float[] toHsv(int argb) {
        final float r = (argb >> 16 & 0xFF) / 255f;
        final float g = (argb >> 8 & 0xFF) / 255f;
        final float b = (argb & 0xFF) / 255f;
        final float max = Math.max(r, Math.max(g, b));
        final float delta = max - Math.min(r, Math.min(g, b));
        float hue = 0f;
        if (delta > 0f) {
            // Which channel is largest picks the sixth of the wheel; each sector spans 1/6.
            if (max == r) hue = (g - b) / delta / 6f;
            else if (max == g) hue = ((b - r) / delta + 2f) / 6f;
            else hue = ((r - g) / delta + 4f) / 6f;
            if (hue < 0f) hue += 1f;
        }
        return new float[] {hue, max == 0f ? 0f : delta / max, max, (argb >>> 24) / 255f};
    }

    /**
     * Packs HSV and alpha (each 0..1) into ARGB. The hue wraps, so 1 is the same red as 0.
     */
    public static int fromHsv(float hue, float saturation, float value, float alpha) {
        final float s = Math.clamp(saturation, 0f, 1f);
        final float v = Math.clamp(value, 0f, 1f);
        final float h = (hue - (float) Math.floor(hue)) * 6f;
        // The modulo guards a hue just under 1 that rounds up to 6.
        final int sector = (int) h % 6;
        final float f = h - (int) h;
        final float p = v * (1f - s);
        final float q = v * (1f - s * f);
        final float t = v * (1f - s * (1f - f));
        final float[] rgb = switch (sector) {
            case 0 -> new float[] {v, t, p};
            case 1 -> new float[] {q, v, p};
            case 2 -> new float[] {p, v, t};
            case 3 -> new float[] {p, q, v};
            case 4 -> new float[] {t, p, v};
            default -> new float[] {v, p, q};
        };
        return channel(alpha) << 24 | channel(rgb[0]) << 16 | channel(rgb[1]) << 8 | channel(rgb[2]);
    }

    private static int channel(float fraction) {
        return Math.round(Math.clamp(fraction, 0f, 1f) * 255f);
    }

    /**
     * The color as {@code #AARRGGBB}, or {@code #RRGGBB} without alpha: the form the picker's hex
     * field accepts (at most 9 characters).
     */
    public static String format(int argb, boolean withAlpha) {
        return withAlpha ? String.format("#%08X", argb) : String.format("#%06X", argb & 0xFFFFFF);
    }

    /**
     * Reads {@code RRGGBB} (opaque) or {@code AARRGGBB}, with or without a leading {@code #};
     * empty for anything else.
     */
    public static OptionalInt parse(String text) {
        final String hex = text.strip().startsWith("#") ? text.strip().substring(1) : text.strip();
        if (!hex.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
            return OptionalInt.empty();
        }
        // parseUnsignedInt, because eight digits with the top bit set overflow parseInt.
        final int value = Integer.parseUnsignedInt(hex, 16);
        return OptionalInt.of(hex.length() == 6 ? 0xFF000000 | value : value);
    }
}
