/*
 * Combines a scene view and a set of view controls into one panel that a screen drives through its
 * render and input calls. Each frame runs the controls first, then draws the scene, recomputes the
 * hovered pick, and adds highlight and hover outlines in each body's local coordinates before the
 * controls draw their own overlay. Press, drag and release share the press fields. A press inside
 * the area starts tracking, moving past a small slop marks it as a drag, and only an unmoved
 * left-button release counts as a click that fires the block or empty-space callback.
 */
package com.mivitix.sabledrydock.api;

import com.mivitix.sabledrydock.client.manager.ViewControls;
import com.mivitix.sabledrydock.client.manager.scene.BlockOutlines;
import com.mivitix.sabledrydock.client.manager.scene.SceneBody;
import com.mivitix.sabledrydock.client.manager.scene.SceneView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * 공개 3D 뷰어 패널 — 회전·줌·팬 조작(ViewControls), 씬 렌더(SceneView), 블록 picking,
 * 소스 블록 하이라이트/hover 외곽선(BlockOutlines).
 */
public final class DrydockViewer {

    /**
     * The distance is horizontal plus vertical travel from the press point. For example, moving
     * 2px right and 2px down gives 4, which is more than 3, so the release no longer counts as a
     * click.
     */
    private static final double CLICK_SLOP = 3.0;   // 클릭 판정 이동 허용(px)
    private static final float HIGHLIGHT_WIDTH = 1.5f;
    private static final float HOVER_WIDTH = 2.0f;

    private final SceneView view = new SceneView();
    private final ViewControls controls = new ViewControls();
    private @Nullable DrydockScene scene;
    private final List<BlockHighlight> highlights = new ArrayList<>();
    private boolean hoverEnabled = true;
    private int hoverArgb = 0x40FFFFFF;
    /**
     * Set by each render from the pick under the cursor, and cleared whenever the scene is
     * replaced.
     */
    private @Nullable DrydockPick hovered;
    private @Nullable Consumer<DrydockPick> onBlockClicked;
    private @Nullable Runnable onEmptyClicked;
    private SceneBody.@Nullable BlockFilter blockFilter;
    private boolean keyboardEnabled = true;
    private @Nullable Component emptyText;

    /**
     * Set only by a press that lands inside the view. While pressMoved is true, render also skips
     * hover picking.
     */
    private boolean pressed;
    private boolean pressMoved;
    private double pressX;
    private double pressY;

    public DrydockViewer() {
        view.setShowBoxes(false);   // API 기본: 서브레벨 외곽선 off
        view.setShowWelds(false);   // 결합선 off
    }

    /** 씬 설정 — 카메라는 유지하지 않는다. */
    public void setScene(@Nullable DrydockScene scene) {
        setScene(scene, false);
    }

    /** {@code keepCamera} — true면 시점 유지. */
    public void setScene(@Nullable DrydockScene scene, boolean keepCamera) {
        this.scene = scene;
        // A pick kept from the old scene could point at a sub-level that is no longer there, so it
        // is dropped until the next render picks again.
        this.hovered = null;
        view.setScene(scene == null ? null : scene.internal(), keepCamera);
    }

    public @Nullable DrydockScene scene() {
        return scene;
    }

    /** 빈 상태 안내 문구 지정. */
    public void setEmptyText(@Nullable Component text) {
        this.emptyText = text;
    }

    public void setShowSubLevelBounds(boolean show) {
        view.setShowBoxes(show);
    }

    /** 결합선 표시 — 기본 off. */
    public void setShowWelds(boolean show) {
        view.setShowWelds(show);
    }

    /**
     * Changes the view's own hidden collection, so the effect shows on the next render.
     */
    public void setSubLevelHidden(UUID subLevel, boolean hidden) {
        if (hidden) {
            view.hidden().add(subLevel);
        } else {
            view.hidden().remove(subLevel);
        }
    }

    /** 소스 블록 하이라이트 — 해당 서브레벨 바디의 로컬 좌표로 그려진다. */
    public void setHighlights(Collection<BlockHighlight> highlights) {
        // The elements are copied into this list, so later changes to the caller's collection are
        // not seen. An empty collection behaves like clearHighlights.
        this.highlights.clear();
        this.highlights.addAll(highlights);
    }

    public void clearHighlights() {
        this.highlights.clear();
    }

    /** 현재 하이라이트 목록(방어적 사본). */
    public List<BlockHighlight> highlights() {
        return List.copyOf(highlights);
    }

    /** hover 외곽선 설정. */
    public void setHoverHighlight(boolean enabled, int argb) {
        this.hoverEnabled = enabled;
        this.hoverArgb = argb;
    }

    public Optional<DrydockPick> hovered() {
        return Optional.ofNullable(hovered);
    }

    /** 블록 클릭 콜백(빈 공간 클릭 때는 호출 안 됨). */
    public void setOnBlockClicked(@Nullable Consumer<DrydockPick> listener) {
        this.onBlockClicked = listener;
    }

    public void setOnEmptyClicked(@Nullable Runnable listener) {
        this.onEmptyClicked = listener;
    }

    /** picking 필터(null=전부). */
    public void setPickFilter(@Nullable PickFilter filter) {
        // The converted filter is stored once and used by every pick: hover, click and direct pick
        // calls.
        this.blockFilter = ApiBridge.blocks(filter);
    }

    public void setArea(int x, int y, int width, int height) {
        view.setArea(x, y, width, height);
    }

    public boolean contains(double mouseX, double mouseY) {
        return view.contains(mouseX, mouseY);
    }

    public void resetCamera() {
        view.resetCamera();
    }

    /** 키보드 조작 사용 여부. */
    public void setKeyboardEnabled(boolean enabled) {
        this.keyboardEnabled = enabled;
    }

    /** 이번 프레임 키보드 조종 중인가. */
    public boolean isLookingAround() {
        return controls.looking();
    }

    /** 화면 좌표 레이캐스트(포커스 필터 없음). */
    public Optional<DrydockPick> pick(double mouseX, double mouseY) {
        // No focus restriction is passed, only the pick filter. A miss from the view becomes an
        // empty Optional.
        SceneView.PickHit hit = view.hitAt(mouseX, mouseY, null, blockFilter);
        if (hit == null) return Optional.empty();
        return Optional.of(ApiBridge.pick(hit));
    }

    /** 현재 뷰의 projection. */
    public DrydockProjector projector() {
        return ApiBridge.projector(view);
    }

    /** 서브레벨의 블록으로 초점 이동. */
    public void focus(UUID subLevel, BlockPos pos) {
        ApiBridge.focus(view, subLevel, pos);
    }

    /** 입력 조작 + 씬 렌더 + (유휴 시) picking + 하이라이트. */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The controls update first, so looking already reflects this frame when picking decides
        // which coordinates to use.
        controls.frame(view, keyboardEnabled, mouseX, mouseY);
        // 조종 중엔 picking을 포획 중 좌표로.
        boolean looking = controls.looking();
        // While the controls are steering the camera, the live cursor is ignored and picking uses
        // the held cursor position.
        if (looking) {
            mouseX = controls.heldMouseX();
            mouseY = controls.heldMouseY();
        }

        // The scene is drawn before the hover pick and the outline pass, which are added
        // afterwards in the same frame.
        view.render(graphics, emptyText);

        // hover picking — 드래그 중엔 안 함. 커서가 뷰어 위일 때만.
        hovered = hoverEnabled && !looking && !pressMoved && view.contains(mouseX, mouseY)
                ? pick(mouseX, mouseY).orElse(null)
                : null;

        // Outlines need a non-empty scene. A highlight whose sub-level has no body in the scene is
        // skipped silently.
        if (scene != null && !scene.isEmpty()) {
            BlockOutlines outlines = BlockOutlines.begin(view);
            for (BlockHighlight h : highlights) {
                SceneBody body = scene.body(h.subLevel());
                if (body == null) continue;
                // Highlight positions are converted into the body's local space, because outlines
                // are added per body id.
                BlockPos local = DrydockScene.toLocal(body, h.pos());
                outlines.add(body.id(), local.getX(), local.getY(), local.getZ(),
                        h.argb(), HIGHLIGHT_WIDTH, h.opacity());
            }
            // The hover outline is added after the highlights, using the hover colour, a 2.0 width
            // instead of 1.5, and no opacity argument.
            if (hovered != null) {
                SceneBody body = scene.body(hovered.subLevel());
                if (body != null) {
                    BlockPos local = DrydockScene.toLocal(body, hovered.pos());
                    outlines.add(body.id(), local.getX(), local.getY(), local.getZ(),
                            hoverArgb, HOVER_WIDTH);
                }
            }
            // Closes the batch opened by begin; every add has to come between the two calls.
            outlines.end();
        }

        // The controls overlay is drawn last, on top of the scene and the outlines.
        controls.render(graphics, Minecraft.getInstance().font, view);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // 조종 중엔 영역과 무관하게 클릭을 소비.
        if (controls.looking()) return true;
        if (!view.contains(mouseX, mouseY)) return false;
        pressed = true;
        pressMoved = false;
        pressX = mouseX;
        pressY = mouseY;
        return true;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!pressed) return false;
        // Once set, pressMoved stays true until release, even if the cursor returns to the press
        // point.
        if (Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) > CLICK_SLOP) {
            pressMoved = true;
        }
        // Button 0 rotates; any other button pans. The drag counts toward the slop either way.
        if (button == 0) {
            view.rotate(dragX, dragY);
        } else {
            view.pan(dragX, dragY);
        }
        return true;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!pressed) return false;
        pressed = false;
        // Only an unmoved left-button release is a click. pressMoved is reset so hover picking
        // resumes on the next frame.
        boolean click = !pressMoved && button == 0;
        pressMoved = false;
        // Picking runs only if some listener is set. A hit with only the empty-space listener set,
        // or a miss with only the block listener set, does nothing.
        if (click && (onBlockClicked != null || onEmptyClicked != null)) {
            Optional<DrydockPick> picked = pick(mouseX, mouseY);
            if (picked.isPresent() && onBlockClicked != null) {
                onBlockClicked.accept(picked.get());
            } else if (picked.isEmpty() && onEmptyClicked != null) {
                onEmptyClicked.run();
            }
        }
        return true;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The controls get the scroll first. Otherwise it zooms the view only when the cursor is
        // over its area.
        if (controls.scrolled(view, scrollY, mouseX, mouseY)) return true;
        if (view.contains(mouseX, mouseY)) {
            view.zoom(scrollY);
            return true;
        }
        return false;
    }

    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // With the keyboard disabled, no key is reported as consumed.
        return keyboardEnabled && controls.consumes(key);
    }

    public void close() {
        // The controls are released before the view is closed.
        controls.release();
        view.close();
    }
}
