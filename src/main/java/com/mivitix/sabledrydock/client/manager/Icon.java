package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.SableDrydock;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** A toolbar glyph, read from `textures/gui/manager_icons.png`: a sheet of
 *  {@value #CELL}×{@value #CELL} cells, eight across, in this declaration order, drawn tinted
 *  at {@value #SIZE}×{@value #SIZE}. */
enum Icon {
    /**
     * Reordering constants changes which cell each icon reads.
     */
    VIEW, SCALE, MASS, ASSEMBLE,
    SHOW_GROUP, BOXES, WELDS, ONLY_SELECTED,
    HIDE_SELECTED, SHOW_ALL, RESET_VIEW, REFRESH,
    CLOSE, MOVE, ROTATE, AXES,
    POINT, CORNER, CLEAR_POINTS, SNAP,
    SNAP_TURN, WELD, UNWELD, PUT_BACK,
    JOINT_FIXED, HINGE, BALL, NO_COLLISION,
    PLACE, TAKE_OUT, CLEAR_DOCK, ACTIONS,
    LOOSEN, FAVORITE, GO_TO, BRING,
    TO_PLOT, FREEZE, GUARD, RENAME,
    HIDE_LIST, SAVE_SCHEMATIC, DISASSEMBLE, DELETE,
    DELETE_GROUP, HARD_DELETE, OPEN_FOLDER, ORIGIN, PROJECTIONS;

    static final int SIZE = 14;
    private static final ResourceLocation ATLAS = SableDrydock.id("textures/gui/manager_icons.png");
    private static final int CELL = 56;
    private static final int COLUMNS = 8;
    /** Rows needed to hold every declared icon; the sheet's height follows from it. */
    private static final int ROWS = (values().length + COLUMNS - 1) / COLUMNS;

    void draw(GuiGraphics graphics, int x, int y, int color) {
        RenderSystem.enableBlend();
        // Colour is ARGB; a zero top byte draws the glyph fully transparent.
        graphics.setColor((color >> 16 & 0xFF) / 255.0f, (color >> 8 & 0xFF) / 255.0f,
                (color & 0xFF) / 255.0f, (color >>> 24) / 255.0f);
        // Each 56-pixel cell is scaled down to 14; DELETE, ordinal 43, reads from u=168, v=280.
        graphics.blit(ATLAS, x, y, SIZE, SIZE,
                ordinal() % COLUMNS * CELL, ordinal() / COLUMNS * CELL,
                CELL, CELL, CELL * COLUMNS, CELL * ROWS);
        // Reset the tint so later draws are not coloured.
        graphics.setColor(1.0f, 1.0f, 1.0f, 1.0f);
    }
}
