// Stands in for the player at the keyboard: reads lines from standard input; "/..." is a chat command,
// the other lines are the hands and eyes (put a vessel, look, keys, mouse, text, chat's Tab, Cleanup Tools' list, wait,
// png, save, quit).
package host;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.suggestion.Suggestion;
import com.swigbox.sablecleanup.client.SableListScreen;
import com.swigbox.sablecleanup.network.SubLevelEntry;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.joml.Vector3d;
import org.lwjgl.glfw.GLFW;

public final class Console {

    private static final String HELP = "verbs: /command | vessel <name> <x> <y> <z> [w h d] [block] | look <x> <y> <z> | key [ctrl+|shift+|alt+]<name> [ticks]"
            + " | click <x> <y> [button] [ctrl+shift+alt] | drag <x1> <y1> <x2> <y2> [button] [ctrl+shift+alt] | scroll <x> <y> <amount> [ctrl+shift+alt] | type <text> | wait <ticks>"
            + " | tab <partly typed command> | cleanup | png <file> | unload <name|uuid> | save | quit   (screen points are window pixels, as in the png)";

    private final Game game;

    public Console(Game game) {
        this.game = game;
    }

    /** Started by host.Launcher through the Mixin loader. */
    public static void main(String[] args) throws IOException {
        Game game = Game.start();
        game.tick(1);
        Console console = new Console(game);
        Game.log("ready; " + HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!console.run(line)) break;
        }
        game.stop();
    }

    /** Runs one input line; false after quit. Only tab keeps its trailing spaces, as the chat box does. */
    public boolean run(String typed) {
        String line = typed.strip();
        if (line.isEmpty() || line.startsWith("#")) return true;
        try {
            if (line.startsWith("/")) {
                game.command(line);
                game.tick(1);
                return true;
            }
            String[] w = line.split("\\s+");
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "vessel" -> vessel(w);
                case "look" -> look(d(w[1]), d(w[2]), d(w[3]));
                case "key" -> key(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 0);
                case "click" -> holding(w.length > 4 ? w[4] : "", () -> click(d(w[1]), d(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 0));
                case "drag" -> holding(w.length > 6 ? w[6] : "", () -> drag(d(w[1]), d(w[2]), d(w[3]), d(w[4]), w.length > 5 ? Integer.parseInt(w[5]) : 0));
                case "scroll" -> holding(w.length > 4 ? w[4] : "", () -> {
                    Screen screen = restMouse(d(w[1]), d(w[2]));
                    if (screen != null) screen.mouseScrolled(gui(d(w[1])), gui(d(w[2])), 0, d(w[3]));
                });
                case "type" -> {
                    String text = line.substring(line.indexOf(' ') + 1);
                    Screen screen = game.minecraft.screen;
                    if (screen != null) text.chars().forEach(c -> screen.charTyped((char) c, 0));
                }
                case "wait" -> {
                    game.tick(Integer.parseInt(w[1]));
                    return true;
                }
                case "png" -> {
                    Path file = Path.of(w[1]).toAbsolutePath();
                    game.render().writePng(file);
                    Game.log("wrote " + file);
                    return true;
                }
                case "tab" -> tab(typed.stripLeading().substring(w[0].length()).stripLeading());
                case "cleanup" -> cleanup();
                case "unload" -> unload(w[1]);
                case "save" -> {
                    game.save();
                    Game.log("saved");
                }
                case "quit", "exit" -> {
                    return false;
                }
                case "help" -> Game.log(HELP);
                default -> Game.log("unknown verb '" + w[0] + "'; " + HELP);
            }
            game.tick(1);
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            Game.log("bad arguments: " + line + "; " + HELP);
        } catch (IOException | RuntimeException e) {
            Game.log("failed: " + line + ": " + e);
            e.printStackTrace(System.out);
        }
        return true;
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    private double gui(double windowPixels) {
        return windowPixels / game.minecraft.getWindow().getGuiScale();
    }

    // ------------------------------------------------------------------ world

    /** A box of blocks (default 3 x 1 x 3 oak planks) becomes a named Sable sub-level with its corner at x y z. */
    public ServerSubLevel vessel(String[] w) {
        int sx = w.length > 7 ? Integer.parseInt(w[5]) : 3, sy = w.length > 7 ? Integer.parseInt(w[6]) : 1, sz = w.length > 7 ? Integer.parseInt(w[7]) : 3;
        String blockName = w.length == 6 ? w[5] : w.length > 8 ? w[8] : "oak_planks";
        return vessel(w[1], d(w[2]), d(w[3]), d(w[4]), sx, sy, sz, blockName);
    }

    public ServerSubLevel vessel(String name, double x, double y, double z, int sx, int sy, int sz, String blockName) {
        Block block = Blocks.byName(blockName);
        if (block == null) throw new IllegalArgumentException("unknown block " + blockName);
        BlockState state = block.defaultBlockState();
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        for (int i = 0; i < sx; i++) for (int j = 0; j < sy; j++) for (int k = 0; k < sz; k++) blocks.put(new BlockPos(i, j, k), state);
        ServerSubLevelContainer container = SubLevelContainer.getContainer(game.overworld);
        ServerSubLevel sub = container.createSubLevel(blocks, new Vector3d(x, y, z));
        sub.setName(name);
        Game.log("vessel " + name + " " + sub.getUniqueId() + " (" + blocks.size() + " x " + block.getName() + ") at " + x + " " + y + " " + z);
        return sub;
    }

    /** The chat's Tab on a partly typed command: each completion with its tooltip, in the order they come back. */
    private void tab(String typed) {
        List<Suggestion> suggestions = game.suggest(typed);
        if (suggestions.isEmpty()) Game.log("no suggestions for '" + typed + "'");
        for (Suggestion s : suggestions) {
            System.out.println(s.getText() + (s.getTooltip() == null ? "" : "  (" + s.getTooltip().getString() + ")"));
        }
    }

    /** Sable Cleanup Tools' list screen, filled from the loaded vessels, when that mod is named in drydock.mods. */
    private void cleanup() {
        if (!ModList.get().isLoaded("sablecleanup")) {
            Game.log("Sable Cleanup Tools is not loaded (drydock.mods=sablecleanup)");
            return;
        }
        List<SubLevelEntry> entries = new ArrayList<>();
        for (ServerSubLevel sub : SubLevelContainer.getContainer(game.overworld).getAllSubLevels()) {
            String name = sub.getName() != null ? sub.getName() : sub.getUniqueId().toString();
            entries.add(new SubLevelEntry(sub.getUniqueId(), game.overworld.dimension().location(), name));
        }
        game.minecraft.setScreen(new SableListScreen(entries));
    }

    private void unload(String nameOrId) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(game.overworld);
        for (ServerSubLevel sub : container.getAllSubLevels()) {
            if (nameOrId.equals(sub.getName()) || nameOrId.equals(sub.getUniqueId().toString())) {
                container.unloadSubLevel(sub);
                Game.log("unloaded " + sub.getUniqueId());
                return;
            }
        }
        Game.log("no loaded vessel " + nameOrId);
    }

    /** The player turns to the point; the client's crosshair target follows. */
    public HitResult look(double x, double y, double z) {
        game.player.lookAt(new Vec3(x, y, z));
        game.mirrorPlayer();
        HitResult hit = game.player.pick(game.player.blockInteractionRange(), 1.0F, false);
        game.minecraft.hitResult = hit;
        Game.log("looking at " + hit);
        return hit;
    }

    // ------------------------------------------------------------------ keyboard and mouse

    /** Presses and releases a key, with ctrl/shift/alt held; to the open screen, else to the key mappings. */
    public void key(String spec) {
        key(spec, 0);
    }

    /**
     * Presses a key with ctrl/shift/alt held, holds it down for the given ticks, then releases it; to the
     * open screen, else to the key mappings. Each held tick renders its frame and lasts a real tick
     * (50 ms), as what a held key drives (the manager's camera flight) runs on the clock.
     */
    public void key(String spec, int ticks) {
        String[] parts = spec.toLowerCase(Locale.ROOT).split("\\+");
        int modifiers = 0;
        int[] held = new int[parts.length - 1];
        for (int i = 0; i < parts.length - 1; i++) {
            switch (parts[i]) {
                case "ctrl", "control" -> { held[i] = GLFW.GLFW_KEY_LEFT_CONTROL; modifiers |= GLFW.GLFW_MOD_CONTROL; }
                case "shift" -> { held[i] = GLFW.GLFW_KEY_LEFT_SHIFT; modifiers |= GLFW.GLFW_MOD_SHIFT; }
                case "alt" -> { held[i] = GLFW.GLFW_KEY_LEFT_ALT; modifiers |= GLFW.GLFW_MOD_ALT; }
                default -> throw new IllegalArgumentException("unknown modifier " + parts[i]);
            }
        }
        int code = keyCode(parts[parts.length - 1]);
        for (int k : held) InputConstants.setKeyDown(k, true);
        InputConstants.setKeyDown(code, true);
        try {
            Screen screen = game.minecraft.screen;
            if (screen != null) {
                screen.keyPressed(code, 0, modifiers);
                hold(ticks);
                if (game.minecraft.screen == screen) screen.keyReleased(code, 0, modifiers);
            } else {
                KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(code));
                hold(ticks);
            }
        } finally {
            InputConstants.setKeyDown(code, false);
            for (int k : held) InputConstants.setKeyDown(k, false);
        }
    }

    /** Runs the ticks in real time: each lasts at least 50 ms. */
    private void hold(int ticks) {
        for (int i = 0; i < ticks; i++) {
            long end = System.nanoTime() + 50_000_000L;
            game.tick(1);
            java.util.concurrent.locks.LockSupport.parkNanos(end - System.nanoTime());
        }
    }

    private static int keyCode(String name) {
        if (name.length() == 1 && Character.isLetterOrDigit(name.charAt(0))) return Character.toUpperCase(name.charAt(0));
        if (name.matches("f([1-9]|1[0-2])")) return GLFW.GLFW_KEY_F1 + Integer.parseInt(name.substring(1)) - 1;
        return switch (name) {
            case "esc", "escape" -> GLFW.GLFW_KEY_ESCAPE;
            case "enter", "return" -> GLFW.GLFW_KEY_ENTER;
            case "tab" -> GLFW.GLFW_KEY_TAB;
            case "space" -> GLFW.GLFW_KEY_SPACE;
            case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
            case "delete", "del" -> GLFW.GLFW_KEY_DELETE;
            case "left" -> GLFW.GLFW_KEY_LEFT;
            case "right" -> GLFW.GLFW_KEY_RIGHT;
            case "up" -> GLFW.GLFW_KEY_UP;
            case "down" -> GLFW.GLFW_KEY_DOWN;
            case "home" -> GLFW.GLFW_KEY_HOME;
            case "end" -> GLFW.GLFW_KEY_END;
            case "pageup" -> GLFW.GLFW_KEY_PAGE_UP;
            case "pagedown" -> GLFW.GLFW_KEY_PAGE_DOWN;
            default -> throw new IllegalArgumentException("unknown key " + name);
        };
    }

    /** Runs a mouse action with modifier keys held: "ctrl", "shift", "alt" joined by '+', or "" for none. */
    private void holding(String modifiers, Runnable action) {
        int[] held = modifiers.isEmpty() ? new int[0] : java.util.Arrays.stream(modifiers.toLowerCase(Locale.ROOT).split("\\+")).mapToInt(m -> switch (m) {
            case "ctrl", "control" -> GLFW.GLFW_KEY_LEFT_CONTROL;
            case "shift" -> GLFW.GLFW_KEY_LEFT_SHIFT;
            case "alt" -> GLFW.GLFW_KEY_LEFT_ALT;
            default -> throw new IllegalArgumentException("unknown modifier " + m);
        }).toArray();
        for (int k : held) InputConstants.setKeyDown(k, true);
        try {
            action.run();
        } finally {
            for (int k : held) InputConstants.setKeyDown(k, false);
        }
    }

    /** Moves the cursor (window pixels); returns the open screen or null. */
    private Screen moveMouse(double x, double y) {
        game.minecraft.mouseHandler.onMove(x, y);
        return game.minecraft.screen;
    }

    /** Moves the cursor and draws a frame there, as the cursor rests before a drag or a wheel turn (what it hovers is known then). */
    private Screen restMouse(double x, double y) {
        Screen screen = moveMouse(x, y);
        if (screen != null) game.render();
        return screen;
    }

    /** The pointer rests at the point (a frame is drawn there), then the button is pressed and released. */
    public void click(double x, double y, int button) {
        Screen screen = restMouse(x, y);
        if (screen == null) return;
        screen.mouseClicked(gui(x), gui(y), button);
        game.render();
        if (game.minecraft.screen == screen) screen.mouseReleased(gui(x), gui(y), button);
    }

    /** Left button down at the start, moved in steps with a frame each, released at the end. */
    public void drag(double x1, double y1, double x2, double y2) {
        drag(x1, y1, x2, y2, 0);
    }

    /** A button down at the start, moved in steps with a frame each, released at the end. */
    public void drag(double x1, double y1, double x2, double y2, int button) {
        Screen screen = restMouse(x1, y1);
        if (screen == null) return;
        screen.mouseClicked(gui(x1), gui(y1), button);
        int steps = 8;
        double px = x1, py = y1;
        for (int i = 1; i <= steps && game.minecraft.screen == screen; i++) {
            double nx = x1 + (x2 - x1) * i / steps, ny = y1 + (y2 - y1) * i / steps;
            moveMouse(nx, ny);
            screen.mouseDragged(gui(nx), gui(ny), button, gui(nx - px), gui(ny - py));
            game.render();
            px = nx;
            py = ny;
        }
        if (game.minecraft.screen == screen) screen.mouseReleased(gui(x2), gui(y2), button);
    }
}
