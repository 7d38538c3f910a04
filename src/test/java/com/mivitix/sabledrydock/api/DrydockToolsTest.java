/*
 * Registers one probe tool before any test and drives the manager through console commands, the
 * way a player would. The probe's panel writes the host, the projector, its text field, every pick
 * and every highlight into static fields, which the tests then check. The first test opens the
 * manager on a planks vessel, clicks the probe button, clicks a block on the projected view and
 * checks both the pick and the green pixel drawn there, then types into the field and confirms it
 * with Enter. The second test checks that the tool is hidden for a stone vessel and that
 * registering the same id a second time throws.
 */
package com.mivitix.sabledrydock.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivitix.sabledrydock.api.ui.DrydockTextField;
import com.mivitix.sabledrydock.api.ui.DrydockUi;
import com.mivitix.sabledrydock.client.manager.FlatButton;
import com.mivitix.sabledrydock.client.manager.ManagerScreen;
import com.mivitix.sabledrydock.client.manager.UiScale;

import host.Console;
import host.Game;

import java.awt.Color;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec2;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A registered tool shows in the manager for the vessels it accepts; its panel takes block clicks, draws its marks and reads typed text. */
class DrydockToolsTest {

    static Game game;
    static Console console;
    /**
     * Static state written by the probe panel; it is only ever added to, so checks read exact
     * counts or the first entry.
     */
    static final List<DrydockPick> picks = new ArrayList<>();
    static final List<BlockHighlight> marks = new ArrayList<>();
    static DrydockPanelHost host;
    static DrydockProjector projector;
    static DrydockTextField field;
    static String entered;

    /** A probe tool for vessels with planks: marks clicked blocks green and keeps what Enter confirms in its field. */
    static final DrydockTool PROBE = new DrydockTool() {
        public ResourceLocation id() { return ResourceLocation.fromNamespaceAndPath("probe", "tool"); }
        public DrydockIcon icon() { return (g, x, y, argb) -> { }; }
        public Component name() { return Component.literal("Probe"); }
        public Availability availability(DrydockGroupView group) {
            // Shown only when the group contains oak planks, so the stone vessel in the second
            // test gets no button.
            return group.contains(Blocks.OAK_PLANKS) ? Availability.SHOWN : Availability.HIDDEN;
        }
        public DrydockPanel openPanel(DrydockPanelHost panelHost, DrydockGroupView group) {
            host = panelHost;
            DrydockUi ui = new DrydockUi(panelHost);
            // The lambda reads field only when Enter is pressed, by which point the assignment on
            // this line has finished.
            field = ui.add(new DrydockTextField(Component.literal("value")).onEnter(() -> entered = field.value()));
            return new DrydockPanel() {
                // Only the field is laid out: the full width of the given area and 14 tall.
                public void setArea(int x, int y, int width, int height) { field.setBounds(x, y, width, 14); }
                public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) { ui.render(g, mouseX, mouseY, partialTick); }
                // The projector is captured on each overlay pass so topFace can map block points
                // to screen points.
                public void renderOverlay(GuiGraphics g, DrydockProjector view) { projector = view; }
                public Collection<BlockHighlight> highlights() { return marks; }
                public boolean onBlockClicked(DrydockPick pick) {
                    picks.add(pick);
                    // List.add returns true, so the click counts as handled; 0xFF00FF00 is opaque
                    // green, which the pixel check looks for.
                    return marks.add(new BlockHighlight(pick.subLevel(), pick.pos(), 0xFF00FF00));
                }
                public boolean mouseClicked(double x, double y, int button) { return ui.mouseClicked(x, y, button); }
                public boolean keyPressed(int key, int scanCode, int modifiers) { return ui.keyPressed(key, scanCode, modifiers); }
                public boolean charTyped(char character, int modifiers) { return ui.charTyped(character, modifiers); }
                public boolean hasTextFocus() { return ui.hasTextFocus(); }
            };
        }
    };

    @BeforeAll
    static void start(@TempDir Path dir) {
        System.setProperty("sabledrydock.world", dir.resolve("world").toString());
        game = Game.start();
        console = new Console(game);
        DrydockTools.register(PROBE);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    @Test
    void toolPanelTakesABlockClickDrawsItsMarkAndReadsTypedText() {
        game.minecraft.setScreen(null);
        // The script builds the planks vessel, aims at it, presses K and waits ten ticks before
        // the manager's buttons are read.
        run("vessel boat 2 64 2 3 2 4", "look 3 65 3", "key K", "wait 10");
        FlatButton button = toolButton().orElseThrow(() -> new AssertionError("no Probe button for the planks vessel"));
        // Clicks two units inside the button's top-left corner, so the point falls within the
        // button.
        click(button.getX() + 2, button.getY() + 2);
        assertNotNull(host, "the panel was not opened");
        assertTrue(host.inManager());
        assertTrue(host.x() > ((ManagerScreen) game.minecraft.screen).width / 2, "the panel stands at the view's right edge");

        // The leftmost block of the top layer on screen (away from the panel and the view's gizmo), clicked at the middle of its top face.
        DrydockGroupView group = host.group();
        // The top layer is the highest Y among the anchor's planks.
        int topY = group.positionsOf(group.anchor(), Blocks.OAK_PLANKS).stream().mapToInt(p -> p.getY()).max().orElseThrow();
        // Of that layer, the block drawn furthest left on screen is kept, away from the panel on
        // the right.
        BlockPos block = group.positionsOf(group.anchor(), Blocks.OAK_PLANKS).stream().filter(p -> p.getY() == topY)
                .min(Comparator.comparingDouble(p -> topFace(group, p).x)).orElseThrow();
        Vec2 top = topFace(group, block);
        click(top.x, top.y);
        assertEquals(1, picks.size(), "the click did not reach the panel");
        assertEquals(block, picks.getFirst().pos());
        // The rendered frame is sampled at the same window pixel that was clicked; the loose
        // thresholds allow for shading of the green mark.
        Color drawn = new Color(game.render().image().getRGB(window(top.x), window(top.y)));
        assertTrue(drawn.getGreen() > 200 && drawn.getRed() < 120 && drawn.getBlue() < 120, "no highlight at the block: " + drawn);

        // Clicking inside the field gives it focus, so the typed text goes to it.
        click(field.x() + 4, field.y() + 4);
        run("type 12.5", "key ENTER");
        assertEquals("12.5", entered);
        // After Enter the field no longer holds focus.
        assertTrue(!field.hasTextFocus(), "Enter releases the field");
    }

    @Test
    void toolIsHiddenForAVesselItRefusesAndIdsAreUnique() {
        game.minecraft.setScreen(null);
        run("vessel stones -3 64 -3 2 1 2 stone", "look -2 64.5 -2", "key K", "wait 10");
        assertTrue(game.minecraft.screen instanceof ManagerScreen);
        assertTrue(toolButton().isEmpty(), "the Probe button shows for a stone vessel");
        // PROBE is already registered in start, so a second registration of its id throws.
        assertThrows(IllegalArgumentException.class, () -> DrydockTools.register(PROBE));
    }

    static Vec2 topFace(DrydockGroupView group, BlockPos block) {
        // The centre of the block's top face is at x + 0.5, y + 1, z + 0.5; orElseThrow fails when
        // that point has no screen position.
        return projector.project(group.anchor(), block.getX() + 0.5, block.getY() + 1, block.getZ() + 0.5).orElseThrow();
    }

    static Optional<FlatButton> toolButton() {
        // The probe button is found by a tooltip that starts with the tool's name.
        return game.minecraft.screen.children().stream().filter(FlatButton.class::isInstance).map(FlatButton.class::cast)
                .filter(b -> b.tooltipText() != null && b.tooltipText().getString().startsWith("Probe")).findFirst();
    }

    static void run(String... lines) {
        for (String line : lines) console.run(line);
    }

    /** A click at a point of the manager's UI, given as the window pixel a player would click. */
    static void click(double uiX, double uiY) {
        run("click " + window(uiX) + " " + window(uiY));
    }

    static int window(double ui) {
        // Divides by the size of one UI unit to get GUI units, then multiplies by the GUI scale to
        // get window pixels; with UiScale.toUi(1) at 0.5 and a GUI scale of 2, a UI position of 10
        // becomes 10 / 0.5 * 2 = 40.
        return (int) Math.round(ui / UiScale.toUi(1) * game.minecraft.getWindow().getGuiScale());
    }
}
