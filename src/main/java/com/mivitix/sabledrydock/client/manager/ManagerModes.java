package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.api.DrydockIcon;
import com.mivitix.sabledrydock.api.DrydockMode;
import com.mivitix.sabledrydock.api.DrydockScene;
import com.mivitix.sabledrydock.api.DrydockSnapshots;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The mode host in the manager: the one mode active at a time, booted over
 * the focused build's group and rendered into the window below the top bar.
 */
final class ManagerModes {
    /** Which mode was left open, kept across manager screens. */
    @Nullable
    private static ResourceLocation lastId;

    private final ManagerScreen screen;
    /** The id of the mode to reopen at the next {@link #restore()}. */
    @Nullable
    private ResourceLocation restoring;
    /** The open mode's stage; null while no mode is open. */
    @Nullable
    private ModeHost host;
    /** The active mode. */
    @Nullable
    private DrydockMode current;
    /** A mode queued to open at the next {@link #startPending()}. */
    @Nullable
    private DrydockMode pending;
    /** The scene request for the queued mode; consumed whole by {@link #startPending()}. */
    @Nullable
    private Supplier<CompletableFuture<DrydockScene>> pendingSource;

    ManagerModes(final ManagerScreen screen) {
        this.screen = screen;
        // A snapshot taken at construction; later clearing of lastId by leave does not affect it.
        restoring = lastId;
    }

    boolean active() {
        return host != null;
    }

    @Nullable
    DrydockMode current() {
        return current;
    }

    /**
     * Queues a mode to open at the next {@link #startPending()}, together with
     * the scene request it is to be booted over.
     */
    void openLater(final DrydockMode mode, final Supplier<CompletableFuture<DrydockScene>> source) {
        pending = mode;
        pendingSource = source;
    }

    /** Boots the mode {@link #openLater} queued, fed its scene request; does nothing when none is queued. */
    void startPending() {
        // Both fields are cleared before booting, so a mode queued while this one boots stays
        // queued for the next call. A throw inside start also cannot leave this mode queued.
        final DrydockMode mode = pending;
        final var source = pendingSource;
        pending = null;
        pendingSource = null;
        if (mode != null && source != null) {
            start(mode, source, false);
        }
    }

    /** Reopens the mode a previous session left open, if it is still among the shown modes. */
    void restore() {
        // An open mode is never replaced by the remembered one.
        if (restoring == null || host != null) {
            return;
        }
        for (final var entry : screen.tools.shownModes()) {
            // Matched by id, not identity, so a new instance of the same mode still counts.
            if (entry.getKey().id().equals(restoring)) {
                openForSelection(entry.getKey());
                return;
            }
        }
    }

    /** Forgets the mode to reopen. */
    static void forget() {
        lastId = null;
    }

    /**
     * Starts the mode on the focused build: its scene fetched over the selection's
     * group, and the surface re-laid out. Does nothing without a selection id.
     */
    private void openForSelection(final DrydockMode mode) {
        final var selection = screen.selection;
        if (selection == null || selection.id() == null) {
            return;
        }
        // The id is captured now, so the scene request follows this build even if the selection
        // changes before the supplier runs.
        final var anchor = selection.id();
        start(mode, () -> DrydockSnapshots.requestGroupOf(anchor), true);
    }

    /**
     * Boots {@code mode} over the scene {@code source} produces, after leaving
     * whatever mode was open.
     */
    private void start(final DrydockMode mode, final Supplier<CompletableFuture<DrydockScene>> source,
            final boolean relayout) {
        // Leave runs first and clears lastId, so the new id must be written after it.
        leave(false);
        current = mode;
        lastId = mode.id();
        // Once a mode opens, restore must not switch away from it.
        restoring = null;
        host = new ModeHost(mode, new ModeHost.Backend() {
            @Override
            public void leave() {
                ManagerModes.this.leave(true);
            }

            @Override
            public void tooltip(final Component text) {
                ManagerModes.this.screen.tooltip.show(text);
            }

            @Override
            public boolean inManager() {
                return true;
            }

            @Override
            public boolean restricted() {
                return false;
            }
        }, source);
        if (relayout) {
            screen.relayout();
        }
    }

    /**
     * Shuts the active mode down, and asks the surface to re-lay out when
     * {@code relayout} is set and a mode was open.
     */
    void leave(final boolean relayout) {
        // Leaving forgets the mode either way, so it is not reopened next time.
        lastId = null;
        final var ending = host;
        host = null;
        current = null;
        if (ending != null) {
            ending.shutdown();
            if (relayout) {
                screen.relayout();
            }
        }
    }

    /**
     * Adds the mode selector under the top bar: one flat button per shown mode,
     * accent or ghost as the mode's availability classifies it, its icon ahead
     * of the title. The active mode keeps its button even when no longer shown.
     */
    int buildButtons(final int x, final Consumer<AbstractWidget> add, final Consumer<Component> onBlocked) {
        int at = x;
        final var shown = new ArrayList<>(screen.tools.shownModes());
        // Identity comparison. A kept active mode is given SHOWN, so it draws in the ghost style.
        if (current != null && shown.stream().noneMatch(e -> e.getKey() == current)) {
            shown.add(Map.entry(current, DrydockMode.Availability.SHOWN));
        }
        for (final var entry : shown) {
            final var mode = entry.getKey();
            final var button = new FlatButton(mode::title, () -> toggle(mode), onBlocked)
                    .style(entry.getValue() == DrydockMode.Availability.ACCENT
                            ? FlatButton.Style.ACCENT : FlatButton.Style.GHOST)
                    .selected(() -> current == mode);
            // Width is 12 plus the title's text width, plus 16 with an icon. For example, a 40 px
            // title with an icon gives 68, and the next button starts 70 further on.
            int width = 12 + UiFont.get().width(mode.title());
            final DrydockIcon icon = mode.icon();
            if (icon != null) {
                button.leading(icon::draw);
                width += 16;
            }
            // At y 1 with height 14, buttons fit inside the 16 px top bar that place leaves clear.
            button.setRectangle(width, 14, at, 1);
            add.accept(button);
            at += width + 2;
        }
        return at;
    }

    /** Opens the mode, or leaves it when it is the one open. */
    private void toggle(final DrydockMode mode) {
        // Identity comparison, so only the instance that is open toggles off.
        if (current == mode) {
            leave(true);
        } else {
            openForSelection(mode);
        }
    }

    /** Places the host in the window under the top bar. */
    void place() {
        if (host != null) {
            // The top 16 px stay free for the mode buttons.
            host.place(0, 16, screen.width, screen.height - 16);
        }
    }

    void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        if (host != null) {
            host.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    boolean looking() {
        return host != null && host.looking();
    }

    void tick() {
        if (host != null) {
            host.tick();
        }
    }

    /**
     * Closes the manager: the open mode is shut down and its id remembered
     * for the next open to reopen on.
     */
    void close() {
        // Read the id before leaving, because leave clears lastId; writing it back afterwards is
        // what lets the next manager reopen this mode.
        final ResourceLocation open = current == null ? null : current.id();
        leave(false);
        // Assigned after leave, never before, or leave would erase it again.
        lastId = open;
    }

    // The open mode's host gets input first, the screen's widgets second.

    boolean clicked(final double mouseX, final double mouseY, final int button) {
        // The || short-circuits, so when the host consumes an event the screen's widgets never see
        // it. The same holds for every handler below.
        final var clickedHost = host != null && host.mouseClicked(mouseX, mouseY, button);
        return clickedHost || screen.widgetsClicked(mouseX, mouseY, button);
    }

    boolean released(final double mouseX, final double mouseY, final int button) {
        final var releasedHost = host != null && host.mouseReleased(mouseX, mouseY, button);
        return releasedHost || screen.widgetsReleased(mouseX, mouseY, button);
    }

    boolean dragged(final double mouseX, final double mouseY, final int button, final double dragX, final double dragY) {
        final var draggedHost = host != null && host.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        return draggedHost || screen.widgetsDragged(mouseX, mouseY, button, dragX, dragY);
    }

    boolean scrolled(final double mouseX, final double mouseY, final double scrollX, final double scrollY) {
        final var scrolledHost = host != null && host.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        return scrolledHost || screen.widgetsScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    boolean keyPressed(final int key, final int scanCode, final int modifiers) {
        final var keyHost = host != null && host.keyPressed(key, scanCode, modifiers);
        return keyHost || screen.widgetsKeyPressed(key, scanCode, modifiers);
    }

    boolean charTyped(final char character, final int modifiers) {
        final boolean typedHost = host != null && host.charTyped(character, modifiers);
        return typedHost || screen.widgetsCharTyped(character, modifiers);
    }
}
