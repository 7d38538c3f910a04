/*
 * A pan-and-zoom 2D canvas. The world point (centerX, centerY) sits at the widget's middle, and
 * one world unit spans zoom pixels. Every render step, input handler and hit helper goes through
 * the four world/screen conversion methods. Render fills the background, clips the grid and
 * painter output to the widget, draws a border that changes colour while an accepted drag payload
 * is over it, then reports hover. A press decides once whether the listener owns the gesture,
 * whether it pans, or neither. Drag and release follow that decision until release or blur resets
 * it.
 */
package com.mivitix.sabledrydock.api.ui;

import com.mivitix.sabledrydock.client.manager.Theme;

import net.minecraft.client.gui.GuiGraphics;

/**
 * 월드 좌표를 화면 좌표로 옮겨 격자를 그리고, 팬과 커서 기준 줌을 제공하는 위젯.
 * 그리기는 {@link Painter}가, 입력은 {@link Listener}가 담당하고 콘텐츠는 위젯 영역으로 클리핑된다.
 */
public final class DrydockCanvas extends DrydockWidget {

    /** 콘텐츠 페인터 — 위젯 영역으로 클리핑된 graphics에 그린다. */
    @FunctionalInterface
    public interface Painter {
        void paint(GuiGraphics graphics, DrydockCanvas canvas, int mouseX, int mouseY);
    }

    /**
     * 입력 소유권 프로토콜. {@link #pressed}가 true를 돌려주면 같은 끌기 동안
     * dragged/released가 이 리스너로 간다. 좌표는 전부 월드 좌표.
     */
    public interface Listener {
        /** @return 입력을 소유할 거면 true(이후 끌기/릴리즈가 여기로). */
        default boolean pressed(DrydockCanvas canvas, double worldX, double worldY, int button) {
            return false;
        }

        default void dragged(DrydockCanvas canvas, double worldX, double worldY,
                double deltaWorldX, double deltaWorldY, int button) {
        }

        default void released(DrydockCanvas canvas, double worldX, double worldY, int button) {
        }

        /** 커서가 캔버스 위일 때 매 프레임 호출. */
        default void hovered(DrydockCanvas canvas, double worldX, double worldY) {
        }

        /** 드롭을 받을 페이로드인가. */
        default boolean acceptsDrop(Object payload) {
            return true;
        }

        default void dropped(DrydockCanvas canvas, Object payload, double worldX, double worldY) {
        }
    }

    /**
     * Chosen once on press and read by drag and release.
     */
    private enum Gesture { NONE, OWNED, PAN }

    private double centerX;
    private double centerY;
    /**
     * Pixels per world unit. zoom(double) keeps it between minZoom and maxZoom.
     */
    private double zoom = 1;
    private double minZoom = 0.05;
    private double maxZoom = 64;

    private double gridStep = 10;
    /**
     * Counted in drawn grid lines from the world axis. grid() keeps it at 1 or more.
     */
    private int gridMajor = 5;   // N칸마다 주선
    private boolean gridVisible = true;
    private boolean panWithLeft;

    private int background = 0xFF13161A;
    private Painter painter = (graphics, canvas, mouseX, mouseY) -> {};
    private Listener listener = new Listener() {};

    private Gesture gesture = Gesture.NONE;
    private double lastMouseX;
    private double lastMouseY;

    /** 화면 중앙에 둘 월드 좌표. */
    public DrydockCanvas center(double worldX, double worldY) {
        this.centerX = worldX;
        this.centerY = worldY;
        return this;
    }

    public double zoom() {
        return zoom;
    }

    /** 줌 설정 — 한계 안으로 clamp. */
    public DrydockCanvas zoom(double zoom) {
        // Math.clamp needs the minimum to be no larger than the maximum; zoomRange keeps that
        // ordering.
        this.zoom = Math.clamp(zoom, minZoom, maxZoom);
        return this;
    }

    public DrydockCanvas zoomRange(double min, double max) {
        this.minZoom = min;
        // If max is below min it is raised to min, so the range never inverts. The current zoom is
        // then re-clamped into the new range.
        this.maxZoom = Math.max(min, max);
        return zoom(zoom);
    }

    /** 월드 직사각형이 여백 margin과 함께 들어오도록 중앙·줌 설정. */
    public DrydockCanvas fit(double minX, double minY, double maxX, double maxY, int margin) {
        // The 1e-6 floor keeps a zero-size rectangle from dividing by zero; such a rectangle ends
        // up at maxZoom after clamping.
        double worldW = Math.max(1e-6, maxX - minX);
        double worldH = Math.max(1e-6, maxY - minY);
        this.centerX = (minX + maxX) / 2;
        this.centerY = (minY + maxY) / 2;
        // Uses the smaller per-axis ratio of the current widget size. Example: a 200x100 widget
        // with margin 10 fitting world 0..60 by 0..40 gives min(180/60, 80/40) = 2.
        return zoom(Math.min((width() - 2.0 * margin) / worldW, (height() - 2.0 * margin) / worldH));
    }

    /** 커서 기준 줌 — 커서 아래의 월드 점이 화면에서 그대로다. */
    public void zoomAt(double screenX, double screenY, double factor) {
        // Example: widget x 0 and width 200, centerX 0, zoom 1, cursor at 150 gives world 50.
        // After zooming to 2 the same cursor maps to 25, so centerX moves by 25, and world 50 maps
        // back to screen 150. The clamped zoom is the one used.
        double worldX = screenToWorldX(screenX);
        double worldY = screenToWorldY(screenY);
        zoom(zoom * factor);
        centerX += worldX - screenToWorldX(screenX);
        centerY += worldY - screenToWorldY(screenY);
    }

    /** 격자 간격(월드 단위, 0=배경 격자 없음)과 N칸마다 주선. */
    public DrydockCanvas grid(double step, int major) {
        // A negative step is treated as 0, which turns off both the grid and snapping.
        this.gridStep = Math.max(0, step);
        this.gridMajor = Math.max(1, major);
        return this;
    }

    public DrydockCanvas gridVisible(boolean visible) {
        this.gridVisible = visible;
        return this;
    }

    /** true면 좌클릭 드래그도 기본으로 팬(Listener가 소유하지 않을 때). 기본은 가운데/우클릭만. */
    public DrydockCanvas panWithLeft(boolean panWithLeft) {
        this.panWithLeft = panWithLeft;
        return this;
    }

    public DrydockCanvas background(int argb) {
        this.background = argb;
        return this;
    }

    public DrydockCanvas painter(Painter painter) {
        this.painter = painter;
        return this;
    }

    public DrydockCanvas listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /** 월드 x → 화면 x. */
    public double worldToScreenX(double worldX) {
        // The y axis uses the same formula, with y() and height() in place of x() and width().
        return x() + width() / 2.0 + (worldX - centerX) * zoom;
    }

    /** 월드 y → 화면 y. */
    public double worldToScreenY(double worldY) {
        return y() + height() / 2.0 + (worldY - centerY) * zoom;
    }

    /** 화면 x → 월드 x. */
    public double screenToWorldX(double screenX) {
        return centerX + (screenX - x() - width() / 2.0) / zoom;
    }

    /** 화면 y → 월드 y. */
    public double screenToWorldY(double screenY) {
        return centerY + (screenY - y() - height() / 2.0) / zoom;
    }

    /** 격자 스냅 — 간격 0이면 무스냅. */
    public double snap(double world) {
        // Example with step 10: 23 snaps to 20, 25 to 30, and -25 to -20, because Math.round
        // rounds halves upward.
        return gridStep > 0 ? Math.round(world / gridStep) * gridStep : world;
    }

    /** 점이 직사각형 안에 있는가. */
    public static boolean hitRect(double px, double py, double x, double y, double width, double height) {
        // The range is half-open: points on the left and top edges count as inside, and points on
        // the right and bottom edges do not.
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    /** 점이 (x, y)에서 반경 radius 안에 있는가. */
    public static boolean hitPoint(double px, double py, double x, double y, double radius) {
        double dx = px - x;
        double dy = py - y;
        // Squared distances are compared, which avoids a square root; points exactly on the circle
        // count as hits.
        return dx * dx + dy * dy <= radius * radius;
    }

    /** 선분에 대한 점의 거리 — 엣지 히트테스트용. */
    public static double distanceToSegment(double px, double py, double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double lengthSquared = dx * dx + dy * dy;
        // t is the projection clamped to 0..1, so the nearest point stays on the segment; a
        // zero-length segment measures to its endpoint. Example: for (0,0)-(10,0) and point
        // (15,3), t clamps to 1, giving hypot(5,3).
        double t = lengthSquared == 0 ? 0
                : Math.clamp(((px - x1) * dx + (py - y1) * dy) / lengthSquared, 0, 1);
        return Math.hypot(px - (x1 + t * dx), py - (y1 + t * dy));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = x();
        int top = y();
        int right = left + width();
        int bottom = top + height();
        // The background is filled before the scissor, over the whole widget.
        graphics.fill(left, top, right, bottom, background);

        // The grid and painter output are clipped to the widget. The scissor is disabled before
        // the border, so the border is drawn unclipped.
        graphics.enableScissor(left, top, right, bottom);
        if (gridVisible && gridStep > 0) {
            drawGrid(graphics);
        }
        painter.paint(graphics, this, mouseX, mouseY);
        graphics.disableScissor();

        // Without a ui there is no payload, so the border keeps its normal colour.
        DrydockUi ui = ui();
        Object payload = ui == null ? null : ui.dragPayload();
        boolean dropping = payload != null && listener.acceptsDrop(payload)
                && contains(mouseX, mouseY);
        Theme.box(graphics, left, top, width(), height(), 0,
                dropping ? 0xFF8ED4C6 : 0xFF2B3038);

        // Called after drawing, in world coordinates, on each frame that the cursor is inside the
        // widget.
        if (contains(mouseX, mouseY)) {
            listener.hovered(this, screenToWorldX(mouseX), screenToWorldY(mouseY));
        }
    }

    private void drawGrid(GuiGraphics graphics) {
        // 축소 시 격자선이 뭉개지지 않게 최소 픽셀 간격 확보 — 2배수로 단계 격상.
        int factor = 1;
        // Example: step 10 at zoom 0.2 is 2px apart; doubling to a factor of 4 gives 8px, which is
        // at least 6, so lines are drawn every 40 world units. The 1<<20 cap bounds the loop at
        // tiny zooms.
        while (gridStep * zoom * factor < 6 && factor < 1 << 20) {
            factor *= 2;
        }
        double stepped = gridStep * factor;
        // Major lines are counted in doubled steps, so with factor 4 and major 5 they fall every
        // 200 world units instead of every 50.
        int major = gridMajor;

        double worldLeft = screenToWorldX(x());
        double worldRight = screenToWorldX(x() + width());
        double worldTop = screenToWorldY(y());
        double worldBottom = screenToWorldY(y() + height());

        // Starting at the floor includes the line just left of the view. Index 0 is the world axis
        // and gets the faded accent colour.
        for (long gx = (long) Math.floor(worldLeft / stepped); gx * stepped <= worldRight; gx++) {
            int screenX = (int) Math.round(worldToScreenX(gx * stepped));
            int color = gx == 0 ? Theme.fade(0xFFA6BDEB, 0.6f)
                    : (gx % major == 0 ? 0xFF3B414B : 0xFF2B3038);
            graphics.fill(screenX, y(), screenX + 1, y() + height(), color);
        }
        for (long gy = (long) Math.floor(worldTop / stepped); gy * stepped <= worldBottom; gy++) {
            int screenY = (int) Math.round(worldToScreenY(gy * stepped));
            int color = gy == 0 ? Theme.fade(0xFFA6BDEB, 0.6f)
                    : (gy % major == 0 ? 0xFF3B414B : 0xFF2B3038);
            graphics.fill(x(), screenY, x() + width(), screenY + 1, color);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The listener is offered the press first. Any press inside the widget is reported as
        // handled, even one that leaves the gesture at NONE.
        if (!contains(mouseX, mouseY)) return false;
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        if (listener.pressed(this, screenToWorldX(mouseX), screenToWorldY(mouseY), button)) {
            gesture = Gesture.OWNED;
        } else if (button == 2 || button == 1 || (panWithLeft && button == 0)) {
            gesture = Gesture.PAN;
        } else {
            gesture = Gesture.NONE;
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Deltas come from the canvas's own last position, not from dragX/dragY, and are divided
        // by zoom to turn them into world units.
        double deltaX = mouseX - lastMouseX;
        double deltaY = mouseY - lastMouseY;
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        switch (gesture) {
            case OWNED -> listener.dragged(this, screenToWorldX(mouseX), screenToWorldY(mouseY),
                    deltaX / zoom, deltaY / zoom, button);
            case PAN -> {
                // The center moves against the cursor so the content follows it. For example, 10px
                // to the right at zoom 2 moves centerX 5 world units left.
                centerX -= deltaX / zoom;
                centerY -= deltaY / zoom;
            }
            case NONE -> {
                // With no gesture, the drag is left unclaimed.
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        Gesture ended = gesture;
        // The gesture is cleared before the listener runs. Releases end OWNED and PAN alike, but
        // only OWNED notifies the listener.
        gesture = Gesture.NONE;
        if (ended == Gesture.OWNED) {
            listener.released(this, screenToWorldX(mouseX), screenToWorldY(mouseY), button);
        }
        return ended != Gesture.NONE;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!contains(mouseX, mouseY) || scrollY == 0) {
            return false;
        }
        // Only the sign of scrollY matters: each event zooms in by 1.15 or out by 1/1.15 around
        // the cursor.
        zoomAt(mouseX, mouseY, scrollY > 0 ? 1.15 : 1 / 1.15);
        return true;
    }

    @Override
    public boolean acceptsDrop(Object payload) {
        return listener.acceptsDrop(payload);
    }

    @Override
    public void drop(Object payload, double mouseX, double mouseY) {
        listener.dropped(this, payload, screenToWorldX(mouseX), screenToWorldY(mouseY));
    }

    @Override
    public void blur() {
        // Dropping the gesture makes later drags return false. An owning listener gets no released
        // call in that case.
        gesture = Gesture.NONE;
    }
}
