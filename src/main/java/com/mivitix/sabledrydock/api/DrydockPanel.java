package com.mivitix.sabledrydock.api;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The panel a {@link DrydockTool} opens beside the view (and the base of a mode's session). Every
 * member has a do-nothing default, so a panel overrides only what it uses; an input method
 * answers whether it took the event. A panel that throws is closed by its host.
 */
public interface DrydockPanel {

    /** The panel's content area changed, in screen coordinates. */
    default void setArea(int x, int y, int width, int height) {
    }

    /** The group was refreshed, e.g. after a change on the server. */
    default void onGroupChanged(DrydockGroupView group) {
    }

    /** The panel is going away; release what it holds. */
    default void close() {
    }

    /** The blocks to mark in the view; read every frame. */
    default Collection<BlockHighlight> highlights() {
        return List.of();
    }

    /** Draws 2D marks into the view, placed through the projector; clipped to the view. */
    default void renderOverlay(GuiGraphics graphics, DrydockProjector projector) {
    }

    /** Draws the panel into its area. */
    default void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** A mouse press. */
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    /** A drag of a press the panel took. */
    default boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    /** The release of a press the panel took. */
    default boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    /** A wheel turn over the panel. */
    default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    /** A key press, wherever the mouse is. */
    default boolean keyPressed(int key, int scanCode, int modifiers) {
        return false;
    }

    /** A typed character. */
    default boolean charTyped(char character, int modifiers) {
        return false;
    }

    /** Whether a text field of the panel has focus; the view then takes no keys. */
    default boolean hasTextFocus() {
        return false;
    }

    /** A block of the view was clicked. */
    default boolean onBlockClicked(DrydockPick pick) {
        return false;
    }

    /** The view was clicked where there is no block. */
    default boolean onEmptyClicked() {
        return false;
    }

    /** Whether the view may pick the given block (plot coordinates); all blocks by default. */
    default boolean isPickable(UUID subLevel, BlockPos pos, BlockState state) {
        return true;
    }

    /** Once per client tick. */
    default void tick() {
    }
}
