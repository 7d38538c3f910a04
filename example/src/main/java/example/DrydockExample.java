// A tiny client mod calling Drydock's API (not part of the Drydock jar): one tool whose panel is
// built from api/ui widgets, and one mode that players without the manager permission may open.
package example;

import com.mivitix.sabledrydock.api.*;
import com.mivitix.sabledrydock.api.ui.*;
import com.mojang.blaze3d.platform.InputConstants;
import java.util.*;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

@Mod(value = "drydock_example", dist = Dist.CLIENT)
public final class DrydockExample {
    /**
     * Shared by the mode's id() and the key handler's DrydockModes.open call, so the key opens
     * exactly the mode registered below; changing it in one place alone breaks that link.
     */
    static final ResourceLocation COUNTER = ResourceLocation.fromNamespaceAndPath("drydock_example", "counter");
    /**
     * Registered on the mod bus and polled on the game bus; the IN_GAME context keeps M from
     * firing while a screen has input.
     */
    static final KeyMapping OPEN_COUNTER = new KeyMapping("key.drydock_example.counter", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_M, "key.categories.drydock_example");

    public DrydockExample(IEventBus modBus) {
        DrydockTools.register(new DrydockTool() {
            public ResourceLocation id() { return ResourceLocation.fromNamespaceAndPath("drydock_example", "marker"); }
            // The icon is an 8 by 8 square inset 3 pixels from the given corner, e.g. x = 10 fills
            // x 13 to 21, in whatever colour the caller passes.
            public DrydockIcon icon() { return (g, x, y, argb) -> g.fill(x + 3, y + 3, x + 11, y + 11, argb); }
            public Component name() { return Component.literal("Marker"); }
            // Offered only for vessels holding oak planks.
            public Availability availability(DrydockGroupView group) {
                return group.contains(Blocks.OAK_PLANKS) ? Availability.SHOWN : Availability.HIDDEN;
            }
            // Each opening builds a fresh MarkerPanel and ignores the group, so marks and the note
            // start empty every time.
            public DrydockPanel openPanel(DrydockPanelHost host, DrydockGroupView group) { return new MarkerPanel(host); }
        });
        DrydockModes.register(new DrydockMode() {
            public ResourceLocation id() { return COUNTER; }
            public Component title() { return Component.literal("Block counter"); }
            public Workspace workspace() { return Workspace.PANEL; }
            public boolean allowedForNonManagers() { return true; }
            public Availability availability(DrydockGroupView group) { return Availability.SHOWN; }
            public DrydockModeSession open(DrydockModeHost host, DrydockGroupView group) { return new CounterSession(host); }
        });
        // M on a vessel's block opens the mode: in the manager for managers, else in its own screen.
        modBus.addListener((RegisterKeyMappingsEvent event) -> event.register(OPEN_COUNTER));
        // Registered on NeoForge.EVENT_BUS, not modBus, because client tick events are fired
        // there.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            // The loop drains every queued press, so two presses within one tick each try an open.
            while (OPEN_COUNTER.consumeClick()) {
                // The pattern match is false for a null hitResult and for entity hits, so only a
                // block under the crosshair opens the mode.
                if (Minecraft.getInstance().hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK)
                    DrydockModes.open(COUNTER, hit.getBlockPos());
            }
        });
    }

    /** The tool's panel: a clicked block is marked in the picker's colour and labelled with the note. */
    static final class MarkerPanel implements DrydockPanel {
        final DrydockPanelHost host;
        final DrydockUi ui;
        final DrydockTextField note = new DrydockTextField(Component.literal("Note, then Enter"));
        final DrydockColorPicker colour = new DrydockColorPicker().alpha(false);
        final DrydockButton clear;
        /**
         * Returned as-is by highlights(), so the Clear button's marks::clear empties the view on
         * the next frame.
         */
        final List<BlockHighlight> marks = new ArrayList<>();
        /**
         * Changes only when Enter is pressed in the note field; typing alone leaves the shown
         * label as it was.
         */
        String label = "";
        MarkerPanel(DrydockPanelHost host) {
            this.host = host;
            ui = new DrydockUi(host);
            ui.add(note.onEnter(() -> label = note.value()));
            // ui.add hands back the widget it was given, which lets setColor chain here and lets
            // the button be kept in a field below.
            ui.add(colour).setColor(0xFFE0A030);
            clear = ui.add(new DrydockButton(Component.literal("Clear"), marks::clear));
        }
        /**
         * The note takes the whole width; the row 18 pixels lower holds a 14-pixel swatch and the
         * button filling the width after it.
         */
        public void setArea(int x, int y, int width, int height) {
            note.setBounds(x, y, width, 14);
            colour.setBounds(x, y + 18, 14, 14);
            clear.setBounds(x + 18, y + 18, width - 18, 14);
        }
        public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Drawn below both rows, reading e.g. "3 marked, note: deck".
            host.theme().text(g, host.font(), Component.literal(marks.size() + " marked, note: " + label),
                    host.x(), host.y() + 36, host.theme().text());
            ui.render(g, mouseX, mouseY, partialTick);
        }
        // Edges in the picked colour, faces filled with it at 40% alpha.
        public boolean onBlockClicked(DrydockPick pick) {
            // & binds before |, so 0xFFE0A030 becomes 0xE0A030 and then 0x66E0A030, where 0x66 is
            // 102 of 255, about 40%. ArrayList.add returns true, so every click counts as taken,
            // and clicking one block twice adds two marks.
            return marks.add(new BlockHighlight(pick.subLevel(), pick.pos(), 0x66000000 | colour.color() & 0xFFFFFF));
        }
        public Collection<BlockHighlight> highlights() { return marks; }
        // The note floats over each mark in the view.
        public void renderOverlay(GuiGraphics g, DrydockProjector projector) {
            // Each label sits over the block's centre, 0.2 above its top; an empty Optional simply
            // skips that mark. All marks show the current label, so a new note relabels them all.
            for (BlockHighlight mark : marks)
                projector.project(mark.subLevel(), mark.pos().getX() + 0.5, mark.pos().getY() + 1.2, mark.pos().getZ() + 0.5)
                        .ifPresent(at -> host.theme().text(g, host.font(), Component.literal(label), (int) at.x, (int) at.y, host.theme().text()));
        }
        /**
         * Pointer and key events go straight to the DrydockUi; scrolling is left at the
         * interface's default false.
         */
        public boolean mouseClicked(double x, double y, int button) { return ui.mouseClicked(x, y, button); }
        public boolean mouseDragged(double x, double y, int button, double dx, double dy) { return ui.mouseDragged(x, y, button, dx, dy); }
        public boolean mouseReleased(double x, double y, int button) { return ui.mouseReleased(x, y, button); }
        public boolean keyPressed(int key, int scanCode, int modifiers) { return ui.keyPressed(key, scanCode, modifiers); }
        public boolean charTyped(char character, int modifiers) { return ui.charTyped(character, modifiers); }
        /**
         * While the note has focus, the view takes no keys, so typing does not also steer it.
         */
        public boolean hasTextFocus() { return ui.hasTextFocus(); }
    }

    /** The mode: counts the group's blocks; clicks mark blocks, Ctrl+Z/Y step the marks, right-click opens a menu. */
    static final class CounterSession implements DrydockModeSession {
        final DrydockModeHost host;
        final DrydockUi ui;
        final DrydockMenu menu = new DrydockMenu();
        /**
         * Holds earlier mark lists as snapshots; 32 is the capacity passed to the stack.
         */
        final DrydockUndoStack<List<BlockHighlight>> undo = new DrydockUndoStack<>(32);
        /**
         * The list is replaced, never changed in place, so each snapshot already pushed onto undo
         * stays as it was.
         */
        List<BlockHighlight> marks = List.of();
        CounterSession(DrydockModeHost host) {
            this.host = host;
            ui = new DrydockUi(host);
            ui.add(menu.item(Component.literal("Clear marks"), () -> mark(List.of())));
        }
        /**
         * Pushing the old list before the swap is what makes every change undoable, including
         * "Clear marks" from the menu.
         */
        void mark(List<BlockHighlight> next) {
            undo.push(marks);
            marks = next;
        }
        public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Recounted every frame: the map's values are lists of positions whose sizes are
            // summed, e.g. lists of 10 and 5 give 15.
            int blocks = host.group().positionsMatching(state -> !state.isAir()).values().stream().mapToInt(List::size).sum();
            host.theme().text(g, host.font(), Component.literal(blocks + " blocks, " + marks.size() + " marked"),
                    host.x(), host.y(), host.theme().text());
            ui.render(g, mouseX, mouseY, partialTick);
        }
        public boolean onBlockClicked(DrydockPick pick) {
            // Copying before adding leaves the current list intact for undo.
            List<BlockHighlight> next = new ArrayList<>(marks);
            next.add(new BlockHighlight(pick.subLevel(), pick.pos(), host.theme().accent()));
            mark(next);
            return true;
        }
        public Collection<BlockHighlight> highlights() { return marks; }
        public boolean mouseClicked(double x, double y, int button) {
            // Only a right click (button 1), with the menu closed, at or right of host.x(), opens
            // the menu at the cursor; every other press goes to the UI.
            if (button != 1 || menu.isOpen() || x < host.x()) return ui.mouseClicked(x, y, button);
            menu.openAt((int) x, (int) y);
            return true;
        }
        public boolean keyPressed(int key, int scanCode, int modifiers) {
            // The UI goes first, so a widget that takes the key stops undo; handleKey gets the
            // current list and a callback that writes the restored one back.
            return ui.keyPressed(key, scanCode, modifiers) || undo.handleKey(key, modifiers, marks, back -> marks = back);
        }
    }
}
