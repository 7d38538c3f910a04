/*
 * Keeps a per-projection depth state for the three flattened projections and turns it into a
 * narrowed orthographic slab. A projection's flip flag is read from the client prefs when the
 * object is built. measure fills the near and far depth bounds from the shown bodies' box corners,
 * and it must run before apply, drag or render, which all read those bounds through maxCut. drag
 * and render share one slider geometry: a track with a 4-pixel knob, where the top of the track
 * means the largest cut.
 */
package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.client.manager.scene.SceneBody;
import com.mivitix.sabledrydock.client.manager.scene.SceneView;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.joml.Vector3d;

/**
 * The depth axis of the flattened projections: each projection can be flipped, and cut away along its
 * depth axis with a slider. A projection's flip state is kept in the client prefs; flipping resets its cut.
 */
final class ProjectionDepth {
    static final int SLIDER = 5, TOGGLE_W = 13, TOGGLE_H = 11;

    private static final String KEY = "gui.sable_drydock.manager.projections.";
    private static final String PREFS = "projections.flip";

    private final ManagerScreen screen;
    /**
     * Indexed by projection 0 to 2, like cut, near and far.
     */
    private final boolean[] flipped = new boolean[3];
    /**
     * Depth removed from the near side, from 0 up to maxCut; 0 means the whole range is shown.
     */
    private final double[] cut = new double[3];
    /**
     * The largest (near) and smallest (far) corner depths along the back axis. They stay 0 until
     * measure runs.
     */
    private final double[] near = new double[3], far = new double[3];

    ProjectionDepth(ManagerScreen screen) {
        this.screen = screen;
        for (int i = 0; i < 3; i++) flipped[i] = ClientPrefs.flag(PREFS + i);
    }

    boolean flipped(int index) { return flipped[index]; }

    void flip(int index) {
        flipped[index] = !flipped[index];
        ClientPrefs.setFlag(PREFS + index, flipped[index]);
        // Reversing the axis moves the near side, so a cut kept from before would remove the wrong
        // end.
        cut[index] = 0;
    }

    /** Records the depth range covered by the shown bodies along {@code back}, and keeps the cut within it. */
    void measure(int index, Vector3d back) {
        // Sentinels left untouched when no body is shown, which the check below catches.
        double minDepth = Double.MAX_VALUE, maxDepth = -Double.MAX_VALUE;
        if (screen.view.scene() != null) for (SceneBody body : screen.view.scene().bodies()) {
            if (!screen.view.isShown(body)) continue;
            // The three low bits of corner pick 0 or the full size on each axis; for example,
            // corner 5 (binary 101) is (sizeX, 0, sizeZ).
            for (int corner = 0; corner < 8; corner++) {
                double depth = body
                        .toScene(((corner & 1) == 0 ? 0.0 : body.sizeX()), ((corner & 2) == 0 ? 0.0 : body.sizeY()),
                                ((corner & 4) == 0 ? 0.0 : body.sizeZ()))
                        .dot(back);
                minDepth = Math.min(minDepth, depth);
                maxDepth = Math.max(maxDepth, depth);
            }
        }
        // With no scene or no shown body, fall back to a range of 0 to 1 so maxCut stays 1.
        if (minDepth > maxDepth) {
            minDepth = 0;
            maxDepth = 1;
        }

        far[index] = minDepth;
        near[index] = maxDepth;
        // The range may have shrunk since the last frame, so a cut deeper than it allows is pulled
        // back.
        cut[index] = Math.clamp(cut[index], 0, maxCut(index));
    }

    /**
     * A whole number of units, never below 1 so divisions by it stay safe; a span of 7.6 gives 7,
     * and a span of 0.4 gives 1.
     */
    private int maxCut(int index) { return Math.max(1, (int) Math.floor(near[index] - far[index])); }

    /** Narrows the projection's depth range to the current cut; returned unchanged when nothing is cut. */
    SceneView.Ortho apply(int index, SceneView.Ortho base) {
        if (cut[index] <= 0) return base;
        double wallFar = far[index] - 1;
        double wallNear = near[index] - cut[index];
        // The new centre sits midway between the walls along back; for example, far 0, near 10 and
        // cut 3 give walls at -1 and 7, a midpoint of 3 and a half-depth of 4.
        double shift = (wallFar + wallNear) / 2 - base.center().dot(base.back());
        return new SceneView.Ortho(
                base.right(),
                base.up(),
                base.back(),
                new Vector3d(base.center()).fma(shift, base.back()),
                base.blocksPerPixel(),
                Math.max(0.5, (wallNear - wallFar) / 2));
    }

    boolean overToggle(int x, int y, int size, double mouseX, double mouseY) {
        int left = x + size - TOGGLE_W - 1, top = y + size - TOGGLE_H - 1;
        return mouseX >= left && mouseX < left + TOGGLE_W && mouseY >= top && mouseY < top + TOGGLE_H;
    }

    boolean overSlider(int x, int y, int size, double mouseX, double mouseY) {
        return mouseX >= x + size + 1 && mouseX < x + size + 1 + SLIDER && mouseY >= y && mouseY < y + size;
    }

    void drag(int index, int top, int size, double mouseY) {
        // The track is size - 4 long because the knob is 4 pixels tall; for example, with size 104
        // and a cursor 25 pixels below top, fraction = 0.75, which gives 6 when maxCut is 8.
        double fraction = 1 - (mouseY - top) / Math.max(1, size - 4);
        double step = Screen.hasShiftDown() ? 0.25 : 1;
        cut[index] = Math.clamp(Math.round(fraction * maxCut(index) / step) * step, 0, maxCut(index));
    }

    void render(GuiGraphics graphics, Font font, int index, int x, int y, int size, double mouseX, double mouseY) {
        int sliderX = x + size + 1;
        graphics.fill(sliderX, y, sliderX + SLIDER, y + size, 0xFF20242A);
        double fraction = cut[index] / maxCut(index);
        // This is the inverse of the mapping in drag, so the knob follows the cursor.
        int knobY = y + (int) ((size - 4) * (1 - fraction));
        graphics.fill(sliderX, knobY, sliderX + SLIDER, knobY + 4, cut[index] == 0 ? 0xFF3B414B : 0xFF8ED4C6);

        Component readout = cut[index] == 0
                ? Component.translatable(KEY + "depth_all")
                : Component.literal(format(cut[index]) + "–" + format(near[index] - far[index]));
        Theme.text(
                graphics,
                font,
                readout,
                x + size - font.width(readout) - 2,
                y + 2,
                0xFF636A74);

        boolean over = overToggle(x, y, size, mouseX, mouseY);
        int left = x + size - TOGGLE_W - 1, top = y + size - TOGGLE_H - 1;
        Theme.box(graphics, left, top, TOGGLE_W, TOGGLE_H, 0xFF181B20, over ? 0xFF3B414B : 0xFF2B3038);
        Theme.text(
                graphics,
                font,
                Component.translatable(KEY + "flip"),
                left + 3,
                top + 2,
                over ? 0xFFE3E6EA : 0xFF9BA2AC);

        if (over) screen.tooltip.show(Component.translatable(KEY + "flip.tooltip"));
        else if (overSlider(x, y, size, mouseX, mouseY)) screen.tooltip.show(Component.translatable(KEY + "depth.tooltip"));
    }

    private static String format(double value) {
        String text = String.format(Locale.ROOT, "%.2f", value);
        // Trims trailing zeros and then a bare point: 2.50 becomes "2.5", and 3.00 becomes "3".
        return text.replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
