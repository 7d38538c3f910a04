/*
 * Tracks which registered tools and modes are available for the current scene selection and runs
 * at most one tool panel at a time. update rebuilds the shown tool and mode maps when the scene,
 * anchor or member ids change, or when ApiBridge reports a new availability generation, and tells
 * the caller whether the button row needs rebuilding. buildButtons turns the shown tools into
 * buttons whose clicks toggle a PanelSession, and place records the dock geometry that new and
 * already open panels use. The remaining methods forward rendering, ticks and input to the open
 * session and answer false when none is open.
 */
package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.SableDrydock;
import com.mivitix.sabledrydock.api.ApiBridge;
import com.mivitix.sabledrydock.api.DrydockGroupView;
import com.mivitix.sabledrydock.api.DrydockMode;
import com.mivitix.sabledrydock.api.DrydockModes;
import com.mivitix.sabledrydock.api.DrydockTool;
import com.mivitix.sabledrydock.api.DrydockTools;
import com.mivitix.sabledrydock.client.manager.scene.Scene;
import com.mivitix.sabledrydock.client.manager.scene.SceneView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Runs tool panels inside the manager.
 */
final class ManagerTools {
    private final SceneView view;
    private final Runnable beforeOpen;
    private final Consumer<Component> tooltip;

    /**
     * Tool ids with their non-hidden availability, in the order DrydockTools.all() yields them;
     * the LinkedHashMap keeps that order for the buttons and for the before/after comparison in
     * update.
     */
    private final Map<ResourceLocation, DrydockTool.Availability> shown = new LinkedHashMap<>();
    private final Map<DrydockMode, DrydockMode.Availability> shownModes = new LinkedHashMap<>();
    private @Nullable Scene scene;
    private @Nullable UUID anchor;
    /**
     * The copy of the member ids taken by the last update that saw a change; empty whenever there
     * was no scene or anchor.
     */
    private List<UUID> members = List.of();
    /**
     * Null when there is no scene, no anchor or no members; while null, no tool or mode is shown
     * and no panel can open.
     */
    private @Nullable DrydockGroupView group;
    /**
     * The single open panel; toggle and close replace or clear it, and the backend's closed
     * callback clears it too.
     */
    private @Nullable PanelSession session;

    /**
     * Dock geometry recorded by place and handed to PanelSession.open; all zero until place is
     * first called.
     */
    private int panelRight;
    private int panelY;
    private int panelHeight;
    private int viewWidth;
    /** The availability generation last seen by {@link #update}. */
    private int generation;

    ManagerTools(SceneView view, Runnable beforeOpen, Consumer<Component> tooltip) {
        this.view = view;
        this.beforeOpen = beforeOpen;
        this.tooltip = tooltip;
    }

    /**
     * Recomputes the availability from the selection.
     *
     * @param members supplies the selected member ids
     * @return true when the button row may have changed
     */
    boolean update(@Nullable Scene scene, @Nullable UUID anchor, Supplier<List<UUID>> members) {
        // With nothing registered the row can never change, so the selection supplier is not even
        // read.
        if (DrydockTools.all().isEmpty() && DrydockModes.all().isEmpty()) {
            return false;
        }
        // The supplier is called only when a scene and anchor exist, and its result is copied so
        // that later changes to the caller's list cannot alter the stored members.
        List<UUID> ids = scene == null || anchor == null ? List.of() : List.copyOf(members.get());
        // The scene is compared by identity, the anchor and ids by value; List.equals is ordered,
        // so members [a, b] followed by [b, a] counts as a change.
        boolean changed = scene != this.scene || !Objects.equals(anchor, this.anchor) || !ids.equals(this.members);
        int generation = ApiBridge.availabilityGeneration();
        // A new generation with an unchanged selection re-asks every tool and mode about the
        // existing group without rebuilding the group.
        if (!changed && generation == this.generation) {
            return false;
        }
        this.generation = generation;
        if (changed) {
            this.scene = scene;
            this.anchor = anchor;
            this.members = ids;
            this.group = scene == null || anchor == null || ids.isEmpty() ? null : ApiBridge.group(scene, anchor, ids);
        }

        // Snapshots of the previous contents, used only to compute the return value.
        Map<ResourceLocation, DrydockTool.Availability> before = new LinkedHashMap<>(shown);
        Map<DrydockMode, DrydockMode.Availability> modesBefore = new LinkedHashMap<>(shownModes);
        shownModes.clear();
        shown.clear();
        if (group != null) {
            for (DrydockMode mode : DrydockModes.all()) {
                DrydockMode.Availability availability = availability(mode, group);
                if (availability != DrydockMode.Availability.HIDDEN) shownModes.put(mode, availability);
            }
            for (DrydockTool tool : DrydockTools.all()) {
                DrydockTool.Availability availability = availability(tool, group);
                if (availability != DrydockTool.Availability.HIDDEN) shown.put(tool.id(), availability);
            }
        }
        // An open panel follows a changed group; it closes once its tool is no longer shown.
        if (session != null) {
            if (group == null || !shown.containsKey(session.tool().id())) close();
            else if (changed) session.groupChanged(group);
        }
        // True only when the set of shown tools or modes, or one of their availabilities, differs;
        // a new group with identical availability returns false even though an open panel was told
        // about it.
        return !before.equals(shown) || !modesBefore.equals(shownModes);
    }

    /** A mode that throws is hidden rather than taking the tab down with it. */
    private static DrydockMode.Availability availability(DrydockMode mode, DrydockGroupView group) {
        try {
            DrydockMode.Availability availability = mode.availability(group);
            // A null answer is treated like HIDDEN as well.
            return availability == null ? DrydockMode.Availability.HIDDEN : availability;
        } catch (RuntimeException e) {
            SableDrydock.LOGGER.error("[sable_drydock] The mode {} failed to check a group; its entry is hidden", mode.id(), e);
            return DrydockMode.Availability.HIDDEN;
        }
    }

    /** A tool that throws hides only its own button. */
    private static DrydockTool.Availability availability(DrydockTool tool, DrydockGroupView group) {
        try {
            DrydockTool.Availability availability = tool.availability(group);
            // As with modes, a null answer counts as HIDDEN.
            return availability == null ? DrydockTool.Availability.HIDDEN : availability;
        } catch (RuntimeException e) {
            SableDrydock.LOGGER.error("[sable_drydock] The tool {} failed to check a group; its button is hidden", tool.id(), e);
            return DrydockTool.Availability.HIDDEN;
        }
    }

    /** The modes available for the current group, in registration order. */
    List<Map.Entry<DrydockMode, DrydockMode.Availability>> shownModes() {
        // An immutable list taken at the time of the call, so a later update does not change its
        // length.
        return List.copyOf(shownModes.entrySet());
    }

    /**
     * Lays the buttons out from the given origin and returns the next free x.
     * The button is titled by the addon that registered the tool — except when a single addon
     * registers several, which would otherwise label them identically, so their own names are used.
     */
    int buildButtons(int x, int y, int height, Font font, Consumer<AbstractWidget> add, Consumer<Component> onBlocked) {
        // Counts shown tools per namespace; tools x:a, x:b and y:c give {x=2, y=1}, so the two x
        // buttons use the tool names and the y button uses the mod's display name.
        Map<String, Integer> perMod = new HashMap<>();
        for (ResourceLocation id : shown.keySet()) perMod.merge(id.getNamespace(), 1, Integer::sum);
        for (Map.Entry<ResourceLocation, DrydockTool.Availability> entry : shown.entrySet()) {
            DrydockTool tool = DrydockTools.get(entry.getKey()).orElse(null);
            // A tool that is shown but no longer registered gets no button and takes no space.
            if (tool == null) continue;
            String namespace = entry.getKey().getNamespace();
            Component label = perMod.get(namespace) > 1
                    ? tool.name()
                    : Component.literal(ModList.get().getModContainerById(namespace)
                            .map(mod -> mod.getModInfo().getDisplayName()).orElse(namespace));
            // The label is fixed now, while the selected state and tooltip are suppliers read
            // later, so they follow the session as it opens and closes.
            FlatButton button = new FlatButton(() -> label, () -> toggle(tool), onBlocked)
                    .style(entry.getValue() == DrydockTool.Availability.ACCENT
                            ? FlatButton.Style.ACCENT : FlatButton.Style.GHOST)
                    .selected(() -> session != null && session.tool() == tool)
                    .tooltip(() -> describe(tool));
            // Width is the text width plus 12 and the next button starts 2 further right; a label
            // 40 wide gives a 52-wide button and moves x on by 54.
            int buttonWidth = font.width(label) + 12;
            button.setRectangle(buttonWidth, height, x, y);
            add.accept(button);
            x += buttonWidth + 2;
        }
        return x;
    }

    /** The tool's name, followed by its own tooltip when it has one. */
    private static Component describe(DrydockTool tool) {
        // The name is copied before recolouring so the tool's own component is left unchanged.
        Component name = tool.name().copy().withColor(14935786);
        Component more = tool.tooltip();
        // A null tooltip or one whose text is empty yields the coloured name alone.
        if (more == null || more.getString().isEmpty()) return name;
        return name.copy().append("\n").append(more.copy().withColor(10199724));
    }

    /** Fixes where the panel stands; a panel already open is re-docked at the same time. */
    void place(int right, int top, int bottom, int viewWidth) {
        this.panelRight = right;
        this.panelY = top;
        // The height never drops below 40; top 100 and bottom 120 give 40 rather than 20, and a
        // bottom above the top also gives 40.
        this.panelHeight = Math.max(40, bottom - top);
        this.viewWidth = viewWidth;
        if (session != null) session.place(panelRight, panelY, panelHeight, this.viewWidth);
    }

    private void toggle(DrydockTool tool) {
        // Tools are compared by identity to decide whether this click targets the panel already
        // open.
        boolean same = session != null && session.tool() == tool;
        // Any open panel is closed first, so clicking the open tool's button only closes it and
        // clicking another tool switches panels.
        close();
        if (same || group == null) return;
        // Runs only when a panel is actually about to open.
        beforeOpen.run();
        session = PanelSession.open(tool, group, new PanelSession.Backend() {
            @Override
            public boolean inManager() {
                return true;
            }

            @Override
            public void focus(UUID subLevel, BlockPos pos) {
                ApiBridge.focus(view, subLevel, pos);
            }

            @Override
            public void tooltip(Component text) {
                ManagerTools.this.tooltip.accept(text);
            }

            @Override
            public void closed() {
                // Lets the panel end itself, so isOpen and the input forwarding stop reaching it.
                ManagerTools.this.session = null;
            }
        }, panelRight, panelY, panelHeight, viewWidth);
    }

    void close() {
        PanelSession closing = session;
        // The field is cleared before the session's own close runs, so a closed callback or a
        // re-entrant call sees no session and nothing is closed twice.
        session = null;
        if (closing != null) closing.close();
    }

    boolean isOpen() {
        return session != null;
    }

    /** The panel's left edge, or "never" — the manager carves the view against it. */
    int left() {
        return session == null ? Integer.MAX_VALUE : session.left();
    }

    boolean contains(double mouseX, double mouseY) {
        return session != null && session.contains(mouseX, mouseY);
    }

    boolean hasTextFocus() {
        return session != null && session.hasTextFocus();
    }

    void renderScene(GuiGraphics graphics, int mouseX, int mouseY, boolean hover) {
        if (session != null) session.renderScene(graphics, view, mouseX, mouseY, hover);
    }

    void renderPanel(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (session != null) session.render(graphics, mouseX, mouseY, partialTick);
    }

    void tick() {
        if (session != null) session.tick();
    }

    /** The panel claims the view's blocks only while it is open — otherwise the manager keeps them. */
    boolean viewClicked(double mouseX, double mouseY) {
        if (session == null) return false;
        // The session's block filter limits which blocks the hit test can return.
        SceneView.PickHit hit = view.hitAt(mouseX, mouseY, null, session.blockFilter());
        // The panel may have closed during the hit test.
        if (session == null) return false;
        // A hit is converted through ApiBridge.pick before it reaches the panel, a miss counts as
        // an empty click, and the result tells the manager whether the panel consumed the click.
        return hit != null ? session.blockClicked(ApiBridge.pick(hit)) : session.emptyClicked();
    }

    boolean mouseClicked(double mouseX, double mouseY, int button) {
        // These input forwards all return false with no panel open, so the manager handles the
        // event itself.
        return session != null && session.mouseClicked(mouseX, mouseY, button);
    }

    boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return session != null && session.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    boolean mouseReleased(double mouseX, double mouseY, int button) {
        return session != null && session.mouseReleased(mouseX, mouseY, button);
    }

    boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return session != null && session.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    boolean keyPressed(int key, int scanCode, int modifiers) {
        return session != null && session.keyPressed(key, scanCode, modifiers);
    }

    boolean charTyped(char character, int modifiers) {
        return session != null && session.charTyped(character, modifiers);
    }
}
