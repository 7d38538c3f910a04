package com.mivitix.sabledrydock.client.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivitix.sabledrydock.client.manager.scene.SceneBody;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import host.Console;
import host.Game;

import java.nio.file.Path;
import java.util.UUID;

import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** World vessels dragged into the manager's view as guests, moved with the gizmo and placed. */
class DockGuestsTest {

    @TempDir
    static Path dir;
    static Game game;
    static Console console;

    @BeforeAll
    static void start() {
        System.setProperty("drydock.mods", "synaxis");
        System.setProperty("sabledrydock.world", dir.resolve("world").toString());
        game = Game.start();
        game.tick(1);
        console = new Console(game);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    private static double scale() {
        return game.minecraft.getWindow().getGuiScale();
    }

    private static ManagerScreen screen() {
        return (ManagerScreen) game.minecraft.screen;
    }

    private static Vector3f at(Vector3d scenePoint) {
        return screen().view.project(scenePoint);
    }

    private static FlatButton button(String name) {
        for (var child : screen().children()) {
            if (child instanceof FlatButton button && button.tooltipText() != null
                    && button.tooltipText().getString().split("\n")[0].equals(name)) {
                return button;
            }
        }
        throw new AssertionError("no button " + name);
    }

    private static void press(String name) {
        FlatButton button = button(name);
        console.click((button.getX() + button.getWidth() / 2.0) * scale(), (button.getY() + button.getHeight() / 2.0) * scale(), 0);
        game.tick(5);
    }

    private static java.util.List<String> notices() {
        java.util.List<String> texts = new java.util.ArrayList<>();
        try {
            var field = Notices.class.getDeclaredField("notices");
            field.setAccessible(true);
            for (Object notice : (java.util.List<?>) field.get(screen().notices)) {
                var text = notice.getClass().getDeclaredMethod("text");
                text.setAccessible(true);
                texts.add(((net.minecraft.network.chat.Component) text.invoke(notice)).getString());
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return texts;
    }

    @Test
    void aDraggedInVesselIsMovedWithTheGizmoAndPlaced() {
        ServerSubLevel boat = console.vessel("boat", 2, 64, 2, 3, 1, 3, "oak_planks");
        ServerSubLevel raft = console.vessel("raft", 8, 64, 2, 3, 1, 3, "oak_planks");
        game.tick(1);
        console.look(3, 64.5, 3);
        console.key("k");
        game.tick(5);
        console.drag(57, (screen().rows.list.rowTop(raft.getUniqueId()) + 6) * scale(), 700, 350);
        game.tick(10);
        UUID id = raft.getUniqueId();
        System.out.println("guests " + screen().guests + " active " + screen().assembly.context.active());
        SceneBody body = screen().view.body(id);
        SceneBody frame = screen().view.body(boat.getUniqueId());
        Vector3d start = body.position();
        System.out.println("raft scene " + start + " home " + body.homePosition() + " boat " + frame.position());
        for (var child : screen().children()) if (child instanceof FlatButton b && b.tooltipText() != null) System.out.println("button " + b.tooltipText().getString().split("\n")[0] + " " + (b.getX() + b.getWidth() / 2.0) * scale() + " " + (b.getY() + b.getHeight() / 2.0) * scale());
        System.out.println("before reset " + at(AssemblyTool.boxCenter(body)) + " cam " + screen().view.camera().distance());
        press("Reset view");
        System.out.println("after reset " + at(AssemblyTool.boxCenter(body)) + " cam " + screen().view.camera().distance()+ " size " + screen().view.size() + " center " + screen().view.center());
        // The Z arrow of the move gizmo, grabbed 20 pixels out from the raft's centre.
        Vector3d center = AssemblyTool.boxCenter(body);
        Vector3f base = at(center), unit = at(new Vector3d(center).add(0, 0, 1));
        float ux = unit.x - base.x, uy = unit.y - base.y;
        double len = Math.hypot(ux, uy);
        System.out.println("base " + base + " unit px " + len);
        double gx = base.x + ux / len * 20, gy = base.y + uy / len * 20;
        console.drag(gx * scale(), gy * scale(), (gx + 2 * ux) * scale(), (gy + 2 * uy) * scale());
        game.tick(1);
        System.out.println("raft scene after " + body.position());
        try { game.render().writePng(Path.of("/tmp/e7/t1.png")); } catch (Exception e) { throw new RuntimeException(e); }
        System.out.println("place blocked " + button("Place").blockedReason());
        press("Place");
        game.tick(5);
        System.out.println("server raft " + raft.logicalPose().position() + " boat " + boat.logicalPose().position() + " rot " + raft.logicalPose().orientation());
        System.out.println("notices " + notices() + " guests " + screen().guests + " scene " + screen().view.scene().bodies().stream().map(b -> b.name() + b.position() + b.isPlaced()).toList());
    }

    @Test
    void refusals() {
        ServerSubLevel base = console.vessel("base", -4, 64, -4, 3, 1, 3, "oak_planks");
        ServerSubLevel hull = console.vessel("hull", -8, 64, -4, 1, 1, 1, "oak_planks");
        ServerSubLevel mast = console.vessel("mast", -9, 64, -4, 1, 1, 1, "oak_planks");
        System.out.println("weld " + com.mivitix.sabledrydock.compat.synaxis.SynaxisWelds.weld(game.overworld, hull, mast));
        var nether = game.server.createLevel(net.minecraft.world.level.Level.NETHER);
        var blocks = new java.util.LinkedHashMap<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState>();
        blocks.put(net.minecraft.core.BlockPos.ZERO, net.minecraft.world.level.block.Blocks.byName("oak_planks").defaultBlockState());
        var ghast = dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(nether).createSubLevel(blocks, new Vector3d(0, 64, 0));
        ghast.setName("ghast");
        game.tick(1);
        game.minecraft.setScreen(null);
        console.look(-3, 64.5, -3);
        console.key("k");
        game.tick(5);
        System.out.println("rows " + screen().entries.stream().map(e -> e.level() + " " + e.id() + " " + e.group()).toList());
        try { game.render().writePng(Path.of("/tmp/e7/t1.png")); } catch (Exception e) { throw new RuntimeException(e); }
        System.out.println("place blocked " + button("Place").blockedReason().getString());
        press("Place");
        System.out.println("notices " + notices());
        console.drag(57, (screen().rows.list.rowTop(ghast.getUniqueId()) + 6) * scale(), 700, 350);
        game.tick(10);
        System.out.println("notices " + notices());
        console.drag(57, (screen().rows.list.rowTop(hull.getUniqueId()) + 6) * scale(), 700, 350);
        game.tick(10);
        System.out.println("scene " + screen().view.scene().bodies().stream().map(b -> b.name() + b.position() + b.isPlaced()).toList());
        press("Place");
        game.tick(5);
        System.out.println("notices " + notices());
        System.out.println("hull " + hull.logicalPose().position() + " mast " + mast.logicalPose().position());
    }
}
