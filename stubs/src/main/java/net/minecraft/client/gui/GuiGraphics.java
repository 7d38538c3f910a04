// Stand-in for Minecraft's GuiGraphics: draws fills, outlines, text and textures into a Java2D image (window pixels).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public class GuiGraphics {

    /** Loaded textures by id; a missing one maps to an empty Optional. */
    private static final Map<ResourceLocation, Optional<BufferedImage>> TEXTURES = new HashMap<>();
    private static java.awt.Font glyphFont;
    private static boolean glyphsBroken;
    /** The frame made last: immediate GPU draws (BufferUploader) land there. */
    private static @Nullable GuiGraphics current;

    private final Minecraft minecraft;
    private final BufferedImage image;
    private final Graphics2D g;
    private final double scale;
    private final PoseStack pose = new PoseStack();
    /** Scissor rectangles in image pixels; the top one clips. */
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final float[] tint = {1, 1, 1, 1};
    /** The top scissor in window pixels, or null. */
    private Rectangle deviceClip;

    /** A frame the size of the game's window, at the window's GUI scale. */
    public GuiGraphics(Minecraft minecraft) {
        this(minecraft, new BufferedImage(minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight(),
                BufferedImage.TYPE_INT_ARGB));
    }

    public GuiGraphics(Minecraft minecraft, BufferedImage image) {
        this.minecraft = minecraft;
        this.image = image;
        this.scale = minecraft.getWindow().getGuiScale();
        this.g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setComposite(AlphaComposite.SrcOver);
        current = this;
    }

    /** Host: the frame made last, or null. */
    public static @Nullable GuiGraphics current() {
        return current;
    }

    /**
     * Host: fills a quad given in GUI pixels, ignoring the pose (as GPU draws under the GUI projection do), clipped to a
     * scissor box in window pixels from the bottom-left corner, or else to the GUI scissor.
     */
    public void fillQuad(float[] xs, float[] ys, int argb, int @Nullable [] scissorBox) {
        g.setTransform(new AffineTransform());
        g.setClip(scissorBox == null ? deviceClip
                : new Rectangle(scissorBox[0], image.getHeight() - scissorBox[1] - scissorBox[3], scissorBox[2], scissorBox[3]));
        g.setTransform(AffineTransform.getScaleInstance(scale, scale));
        Path2D.Float quad = new Path2D.Float();
        quad.moveTo(xs[0], ys[0]);
        for (int i = 1; i < xs.length; i++) quad.lineTo(xs[i], ys[i]);
        quad.closePath();
        g.setColor(color(argb));
        g.fill(quad);
    }

    public BufferedImage image() {
        return image;
    }

    public void writePng(Path file) throws IOException {
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        ImageIO.write(image, "png", file.toFile());
    }

    /** Fills the whole frame, ignoring pose and scissor. */
    public void clear(int argb) {
        g.setTransform(new AffineTransform());
        g.setClip(null);
        g.setComposite(AlphaComposite.Src);
        g.setColor(new Color(argb, true));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setComposite(AlphaComposite.SrcOver);
    }

    public int guiWidth() {
        return (int) Math.ceil(image.getWidth() / scale);
    }

    public int guiHeight() {
        return (int) Math.ceil(image.getHeight() / scale);
    }

    public PoseStack pose() {
        return pose;
    }

    /** Drawing is immediate, so there is nothing queued. */
    public void flush() {
    }

    /** Multiplies every later draw's colour, as the shader colour does. */
    public void setColor(float red, float green, float blue, float alpha) {
        tint[0] = red;
        tint[1] = green;
        tint[2] = blue;
        tint[3] = alpha;
    }

    // ------------------------------------------------------------------ shapes

    public void fill(int x1, int y1, int x2, int y2, int color) {
        int minX = Math.min(x1, x2), maxX = Math.max(x1, x2);
        int minY = Math.min(y1, y2), maxY = Math.max(y1, y2);
        if (minX == maxX || minY == maxY) return;
        Color c = color(color);
        if (c.getAlpha() == 0) return;
        prepare();
        g.setColor(c);
        g.fill(new Rectangle2D.Float(minX, minY, maxX - minX, maxY - minY));
    }

    /** A vertical gradient from colorFrom at the top to colorTo at the bottom. */
    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        int minX = Math.min(x1, x2), maxX = Math.max(x1, x2);
        int minY = Math.min(y1, y2), maxY = Math.max(y1, y2);
        if (minX == maxX || minY == maxY) return;
        prepare();
        g.setPaint(new GradientPaint(0, minY, color(colorFrom), 0, maxY, color(colorTo)));
        g.fill(new Rectangle2D.Float(minX, minY, maxX - minX, maxY - minY));
        g.setPaint(null);
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    // ------------------------------------------------------------------ scissor

    /** Clips later drawing to the GUI rectangle (x1, y1)-(x2, y2); nested calls intersect. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle rect = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        Rectangle top = scissors.peekLast();
        scissors.addLast(top == null ? rect : guiIntersection(rect, top));
        applyScissor(scissors.peekLast());
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.removeLast();
        applyScissor(scissors.peekLast());
    }

    private static Rectangle guiIntersection(Rectangle a, Rectangle b) {
        Rectangle r = a.intersection(b);
        return r.isEmpty() ? new Rectangle(r.x, r.y, 0, 0) : r;
    }

    /** The GUI rectangle becomes window pixels at the window's GUI scale (the pose does not apply to scissors). */
    private void applyScissor(Rectangle rect) {
        if (rect == null) {
            deviceClip = null;
            return;
        }
        double guiScale = minecraft.getWindow().getGuiScale();
        int x1 = (int) Math.round(rect.x * guiScale);
        int y1 = (int) Math.round(rect.y * guiScale);
        int x2 = (int) Math.round((rect.x + rect.width) * guiScale);
        int y2 = (int) Math.round((rect.y + rect.height) * guiScale);
        deviceClip = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
    }

    // ------------------------------------------------------------------ text

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return drawString(font, FormattedCharSequence.forward(text, Style.EMPTY), x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, Font.sequence(text), x, y, color, shadow);
    }

    /** Returns the x after the text (one more with a shadow). */
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        // Text colours with no alpha byte are drawn opaque.
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        if (shadow) {
            int dark = (color & 0xFCFCFC) >> 2 | color & 0xFF000000;
            drawText(text, x + 1, y + 1, dark, true);
        }
        int end = drawText(text, x, y, color, false);
        return shadow ? end + 1 : end;
    }

    /** Wrapped text, one line every 9 pixels. */
    public void drawWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    /** A tooltip box with the given lines, placed beside the point and kept on screen. */
    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int x, int y) {
        if (lines.isEmpty()) return;
        int width = 0;
        for (FormattedCharSequence line : lines) width = Math.max(width, font.width(line));
        int height = lines.size() == 1 ? 8 : 10 + (lines.size() - 1) * 10;
        int left = x + 12, top = y - 12;
        if (left + width + 4 > guiWidth()) left = Math.max(4, x - 16 - width);
        if (top + height + 4 > guiHeight()) top = guiHeight() - height - 4;
        top = Math.max(4, top);
        pose.pushPose();
        pose.translate(0.0F, 0.0F, 400.0F);
        fill(left - 3, top - 3, left + width + 3, top + height + 3, 0xF0100010);
        renderOutline(left - 3, top - 3, width + 6, height + 6, 0x505000FF);
        int lineY = top;
        for (int i = 0; i < lines.size(); i++) {
            drawString(font, lines.get(i), left, lineY, -1, true);
            lineY += i == 0 ? 12 : 10;
        }
        pose.popPose();
    }

    private int drawText(FormattedCharSequence text, int x, int y, int color, boolean isShadow) {
        prepare();
        int[] pen = {x};
        text.accept((index, style, codePoint) -> {
            int argb = color;
            TextColor styleColor = style.getColor();
            if (styleColor != null) {
                int rgb = styleColor.getValue();
                if (isShadow) rgb = (rgb & 0xFCFCFC) >> 2;
                argb = color & 0xFF000000 | rgb;
            }
            int advance = Font.advance(codePoint, style);
            drawGlyph(codePoint, pen[0], y, advance - (style.isBold() ? 1 : 0), color(argb));
            if (style.isBold()) drawGlyph(codePoint, pen[0] + 1, y, advance - 1, color(argb));
            if (style.isUnderlined()) g.fill(new Rectangle2D.Float(pen[0] - 1, y + 9, advance, 1));
            if (style.isStrikethrough()) g.fill(new Rectangle2D.Float(pen[0] - 1, y + 3.5f, advance, 1));
            pen[0] += advance;
            return true;
        });
        return pen[0];
    }

    /** One glyph centred in its cell (cell = advance without the spacing pixel), 7 pixels above the baseline. */
    private void drawGlyph(int codePoint, int x, int y, int advance, Color color) {
        g.setColor(color);
        if (codePoint == ' ' || codePoint == '\n' || advance <= 0) return;
        if (!glyphsBroken) {
            try {
                if (glyphFont == null) glyphFont = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 1).deriveFont(8.5f);
                g.setFont(glyphFont);
                String glyph = new String(Character.toChars(codePoint));
                float glyphWidth = g.getFontMetrics().stringWidth(glyph);
                float cell = advance - 1;
                g.drawString(glyph, x + (cell - glyphWidth) / 2f, y + 7f);
                return;
            } catch (Throwable noFonts) {
                // A machine without fonts: fall back to boxes of the glyph's size.
                glyphsBroken = true;
            }
        }
        g.fill(new Rectangle2D.Float(x, y + 1, Math.max(1, advance - 1), 6));
    }

    // ------------------------------------------------------------------ textures

    /** Draws the (u, v, uWidth, vHeight) region of a texture (textureWidth x textureHeight) into (x, y, width, height). */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        BufferedImage source = texture(texture);
        if (source == null) {
            // Missing art: a faint flat placeholder in the current tint.
            fill(x, y, x + width, y + height, 0x40FFFFFF);
            return;
        }
        double sx = source.getWidth() / (double) textureWidth, sy = source.getHeight() / (double) textureHeight;
        int px = (int) Math.round(u * sx), py = (int) Math.round(v * sy);
        int pw = (int) Math.round(uWidth * sx), ph = (int) Math.round(vHeight * sy);
        px = Math.clamp(px, 0, source.getWidth() - 1);
        py = Math.clamp(py, 0, source.getHeight() - 1);
        pw = Math.clamp(pw, 1, source.getWidth() - px);
        ph = Math.clamp(ph, 1, source.getHeight() - py);
        BufferedImage region = tinted(source.getSubimage(px, py, pw, ph));
        prepare();
        g.drawImage(region, x, y, width, height, null);
    }

    /** A GUI sprite: textures/gui/sprites/PATH.png of the sprite's namespace, stretched to the box. */
    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(sprite.getNamespace(),
                "textures/gui/sprites/" + sprite.getPath() + ".png");
        BufferedImage source = texture(file);
        int w = source == null ? 1 : source.getWidth(), h = source == null ? 1 : source.getHeight();
        blit(file, x, y, width, height, 0, 0, w, h, w, h);
    }

    private static BufferedImage texture(ResourceLocation id) {
        synchronized (TEXTURES) {
            return TEXTURES.computeIfAbsent(id, key -> {
                String path = "assets/" + key.getNamespace() + "/" + key.getPath();
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                if (loader == null) loader = GuiGraphics.class.getClassLoader();
                try (InputStream in = loader.getResourceAsStream(path)) {
                    return in == null ? Optional.empty() : Optional.ofNullable(ImageIO.read(in));
                } catch (IOException e) {
                    return Optional.empty();
                }
            }).orElse(null);
        }
    }

    private BufferedImage tinted(BufferedImage region) {
        BufferedImage out = new BufferedImage(region.getWidth(), region.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int py = 0; py < region.getHeight(); py++) {
            for (int px = 0; px < region.getWidth(); px++) {
                int argb = region.getRGB(px, py);
                int a = (int) ((argb >>> 24) * tint[3]);
                int r = (int) ((argb >> 16 & 0xFF) * tint[0]);
                int gr = (int) ((argb >> 8 & 0xFF) * tint[1]);
                int b = (int) ((argb & 0xFF) * tint[2]);
                out.setRGB(px, py, a << 24 | r << 16 | gr << 8 | b);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ state

    /** The tinted Java2D colour of an ARGB value. */
    private Color color(int argb) {
        int a = Math.round((argb >>> 24) * tint[3]);
        int r = Math.round((argb >> 16 & 0xFF) * tint[0]);
        int gr = Math.round((argb >> 8 & 0xFF) * tint[1]);
        int b = Math.round((argb & 0xFF) * tint[2]);
        return new Color(Math.clamp(r, 0, 255), Math.clamp(gr, 0, 255), Math.clamp(b, 0, 255), Math.clamp(a, 0, 255));
    }

    /** Sets the clip (window pixels) and the transform: GUI scale times the pose's 2D part. */
    private void prepare() {
        g.setTransform(new AffineTransform());
        g.setClip(deviceClip);
        Matrix4f m = pose.last().pose();
        AffineTransform transform = AffineTransform.getScaleInstance(scale, scale);
        transform.concatenate(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
        g.setTransform(transform);
    }
}
