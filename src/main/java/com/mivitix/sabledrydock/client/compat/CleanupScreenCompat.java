/*
 * Adds an Edit button to Sable Cleanup Tools' sub-level list screen each time that screen
 * initialises. It locates the private selection field by reflection, caching the result. It picks
 * out the three buttons on the row 40 pixels above the bottom, right of ACTIONS_X, and narrows
 * them so a fourth column fits. The new button is active only while an entry is selected, and
 * opens the Manager on that entry. Any mismatch logs a single warning and leaves the screen
 * unchanged.
 */
package com.mivitix.sabledrydock.client.compat;

import com.mivitix.sabledrydock.SableDrydock;
import com.mivitix.sabledrydock.client.manager.ManagerScreen;
import com.swigbox.sablecleanup.client.SableListScreen;
import com.swigbox.sablecleanup.network.SubLevelEntry;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/**
 * Adds an Edit button to Sable Cleanup Tools' sub-level list screen, beside
 * its third action row.
 *
 * <p>The selected entry is a private field, read by reflection, and the row is
 * recognised from the widgets the screen shows. If that layout is not
 * recognised the screen is left exactly as Cleanup Tools draws it.</p>
 */
public final class CleanupScreenCompat {

    /** The left edge of the third action row. */
    private static final int ACTIONS_X = 168;

    /** Horizontal gap between the row's buttons. */
    private static final int GAP = 4;

    /**
     * Stays null when no matching field exists or it could not be made accessible; lookedUp
     * ensures the search runs only once.
     */
    private static @Nullable Field selectedField;
    private static boolean lookedUp;
    /**
     * Limits the layout warning to one message for the whole run, however often the screen is
     * reopened.
     */
    private static boolean warned;

    private CleanupScreenCompat() {
    }

    public static void init() {
        NeoForge.EVENT_BUS.addListener(CleanupScreenCompat::onScreenInit);
    }

    private static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof SableListScreen screen)) return;
        if (selectedField() == null) {
            warnOnce("the selected sub-level field was not found");
            return;
        }

        // Buttons are matched by exact y, so a row placed at any other height is not recognised.
        int rowY = screen.height - 40;
        List<Button> row = event.getListenersList().stream()
                .filter(listener -> listener instanceof Button button && button.getY() == rowY && button.getX() >= ACTIONS_X)
                .map(Button.class::cast)
                .sorted(Comparator.comparingInt(AbstractWidget::getX))
                .toList();
        // Any count other than three, including zero, aborts before a button is moved.
        if (row.size() != 3) {
            warnOnce("expected 3 buttons in the third action row, found " + row.size());
            return;
        }

        // Narrow the three buttons so a fourth column fits beside them.
        int available = screen.width - 160 - 12;
        // For example, a width of 480 gives available 308, then (308 - 12) / 4 = 74; a width of
        // 300 gives 29, which is raised to the minimum of 30.
        int columnWidth = Math.min(100, Math.max(30, (available - GAP * 3) / 4));
        for (int i = 0; i < row.size(); i++) {
            Button button = row.get(i);
            button.setX(ACTIONS_X + i * (columnWidth + GAP));
            button.setWidth(columnWidth);
        }

        // With a column width of 74 this puts the Edit button at 168 + 3 × 78 = 402.
        int x = ACTIONS_X + 3 * (columnWidth + GAP);
        event.addListener(new EditButton(x, rowY, columnWidth, row.getFirst().getHeight(), screen));
    }

    private static @Nullable Field selectedField() {
        if (!lookedUp) {
            lookedUp = true;
            // Takes the first declared field of type SubLevelEntry and stops there even if it
            // cannot be opened, leaving selectedField null.
            for (Field field : SableListScreen.class.getDeclaredFields()) {
                if (field.getType() != SubLevelEntry.class) continue;
                try {
                    field.setAccessible(true);
                    selectedField = field;
                } catch (RuntimeException exception) {
                    SableDrydock.LOGGER.warn("[sable_drydock] Cannot read Sable Cleanup Tools selection", exception);
                }
                break;
            }
        }
        return selectedField;
    }

    private static @Nullable SubLevelEntry selected(SableListScreen screen) {
        Field field = selectedField();
        if (field == null) return null;
        try {
            // A failed read is treated the same as having no selection.
            return (SubLevelEntry) field.get(screen);
        } catch (IllegalAccessException | ClassCastException exception) {
            return null;
        }
    }

    private static void warnOnce(String reason) {
        if (warned) return;
        warned = true;
        SableDrydock.LOGGER.warn("[sable_drydock] Sable Cleanup Tools screen layout not recognised ({}); Edit button not added.", reason);
    }

    private static final class EditButton extends Button {

        private final SableListScreen screen;

        EditButton(int x, int y, int width, int height, SableListScreen screen) {
            super(x, y, width, height, Component.translatable("gui.sable_drydock.cleanup.edit"),
                    button -> ((EditButton) button).open(), DEFAULT_NARRATION);
            this.screen = screen;
            setTooltip(Tooltip.create(Component.translatable("gui.sable_drydock.cleanup.edit.tooltip")));
        }

        private void open() {
            SubLevelEntry entry = selected(screen);
            // Does nothing without a selection or when ManagerScreen refuses to open; the list
            // screen is passed as the first argument.
            if (entry == null || !ManagerScreen.mayOpen()) return;
            Minecraft.getInstance().setScreen(new ManagerScreen(screen, entry.levelId(), entry.id()));
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Recomputed on every frame, so the button enables and disables as the selection
            // changes.
            active = selected(screen) != null;
            super.renderWidget(graphics, mouseX, mouseY, partialTick);
        }
    }
}
