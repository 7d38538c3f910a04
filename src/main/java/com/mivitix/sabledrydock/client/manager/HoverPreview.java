/*
 * Shows a floating panel beside the SideList row under the mouse once the pointer has stayed on
 * the same row key for DELAY_MS. Each frame render tracks the hovered key and when it was first
 * hovered, builds text lines from the row and the screen's entries, draws the panel raised in
 * depth, and renders a thumbnail through one shared SceneView. Scenes come from a
 * least-recently-used cache of futures: schematic files load on the background executor and finish
 * on the client thread, while ship rows ask ViewerRequests for the first loaded member's group and
 * keep only the row's loaded bodies. Nothing is drawn in the image area while a future is pending
 * or failed; close releases the view and empties the cache.
 */
package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.SableDrydock;
import com.mivitix.sabledrydock.client.ViewerRequests;
import com.mivitix.sabledrydock.client.manager.scene.Scene;
import com.mivitix.sabledrydock.client.manager.scene.SceneBody;
import com.mivitix.sabledrydock.client.manager.scene.SceneView;
import com.mivitix.sabledrydock.client.manager.scene.SchematicScenes;
import com.mivitix.sabledrydock.network.ManagerListPayload;
import com.mivitix.sabledrydock.scale.SubLevelScale;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/** A thumbnail beside the hovered list row after a short dwell: the schematic's shape, or the
 *  ships the row stands for, with a few lines of details below. */
final class HoverPreview {

    /** Dwell time before the panel shows. */
    private static final long DELAY_MS = 350;
    /**
     * Panel width and the height of its image area, in GUI pixels.
     */
    private static final int WIDTH = 132;
    private static final int IMAGE = 84;
    /** The most scenes kept cached. */
    private static final int CACHE = 16;

    private final ManagerScreen screen;
    /**
     * One viewer serves every row; shown records which key it was last given.
     */
    private final SceneView view = new SceneView();
    /**
     * Access order makes the first key the least recently used, which request evicts once the map
     * holds more than CACHE futures. Keys are schematic paths or the anchor ship's UUID.
     */
    private final Map<Object, CompletableFuture<Scene>> scenes = new LinkedHashMap<>(16, 0.75f, true);

    @Nullable
    private Object hovered;
    /**
     * When the pointer first landed on the hovered key, in Util.getMillis time.
     */
    private long since;
    /** The key whose scene the viewer currently holds. */
    @Nullable
    private Object shown;

    HoverPreview(ManagerScreen screen) {
        this.screen = screen;
    }

    void render(GuiGraphics graphics, Font font, int mouseX, int mouseY, boolean allowed) {
        SideList list = screen.rows.list;
        // When not allowed, the row is treated as absent, which also restarts the dwell.
        SideList.Row row = allowed ? list.rowAt(mouseX, mouseY) : null;
        Object key = row == null ? null : row.key();
        // Any change of key, including to or from null, restarts the dwell timer.
        if (!Objects.equals(key, hovered)) {
            hovered = key;
            since = Util.getMillis();
        }
        if (row == null || Util.getMillis() - since < DELAY_MS) {
            return;
        }
        // Without a top for the key there is nowhere to align the panel, so nothing is drawn.
        Integer top = list.rowTop(key);
        if (top == null) {
            return;
        }
        List<Component> lines = lines(row);
        if (lines.isEmpty()) {
            return;
        }
        // Image area, 6 pixels of gap, 10 pixels per line and 2 of padding: three lines give 84 +
        // 6 + 30 + 2 = 122.
        int height = IMAGE + 6 + lines.size() * 10 + 2;
        // Beside the list, top-aligned to the row, and clamped so the panel stays on screen.
        int x = list.right() + 3;
        // Prefers 4 pixels above the row, but moves up so the bottom stays 2 pixels inside the
        // screen, and never goes above y 18. With a 240-high screen, height 122 and row top 200:
        // min(196, 116) = 116, then max(18, 116) = 116.
        int y = Math.max(18, Math.min(top - 4, screen.height - height - 2));
        // Lift the panel above the rest of the screen.
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 300.0F);
        Theme.box(graphics, x, y, WIDTH, height, 0xFF181B20, 0xFF3B414B);
        graphics.fill(x + 1, y + 1, x + WIDTH - 1, y + IMAGE, 0xFF131619);
        graphics.fill(x + 1, y + IMAGE, x + WIDTH - 1, y + IMAGE + 1, 0xFF2B3038);
        graphics.pose().popPose();
        // Flush the panel before the viewer draws into the image area.
        graphics.flush();
        renderImage(graphics, key, x + 1, y + 1, WIDTH - 2, IMAGE - 1);
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 300.0F);
        int lineY = y + IMAGE + 4;
        for (Component line : lines) {
            Theme.clipped(graphics, font, line, x + 4, lineY, WIDTH - 8, 0xFF9BA2AC);
            lineY += 10;
        }
        graphics.pose().popPose();
    }

    private void renderImage(GuiGraphics graphics, Object key, int x, int y, int width, int height) {
        Scene scene = sceneFor(key);
        if (scene == null) {
            return;
        }
        // The scene is handed to the view only when the key changes or the view has none, not on
        // every frame.
        if (!Objects.equals(shown, key) || view.scene() == null) {
            shown = key;
            view.setScene(scene, false);
        }
        // The area is set every frame because the panel follows the hovered row.
        view.setArea(x, y, width, height);
        // Thumbnails hide the box and weld overlays.
        view.setShowBoxes(false);
        view.setShowWelds(false);
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 300.0F);
        view.render(graphics, null);
        graphics.pose().popPose();
    }

    /** The shape a row stands for. Schematics load from disk on a worker; ship groups are
     *  requested through {@link ViewerRequests}. */
    @Nullable
    private Scene sceneFor(Object key) {
        if (key instanceof Path file) {
            // An IOException is wrapped so the future completes exceptionally, and request then
            // yields null.
            return request(file, () -> CompletableFuture.supplyAsync(() -> {
                        try {
                            return SchematicScenes.read(file);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }, Util.backgroundExecutor())
                    .thenApplyAsync(scene -> scene, Minecraft.getInstance()));
        }
        // Only loaded members can be previewed.
        List<UUID> members = screen.rows.rowMembers(key).stream()
                .filter(id -> {
                    // An id the screen cannot find counts as not loaded.
                    ManagerListPayload.Entry entry = screen.find(id);
                    return entry != null && !entry.has(ManagerListPayload.NOT_LOADED);
                })
                .toList();
        if (members.isEmpty()) {
            return null;
        }
        // The first loaded member anchors the group request and is the cache key for it.
        UUID anchor = members.getFirst();
        Scene group = request(anchor, () -> ViewerRequests.groupOf(anchor));
        if (group == null) {
            return null;
        }
        Set<UUID> wanted = new HashSet<>(members);
        List<SceneBody> bodies = new ArrayList<>();
        // Keeps only the bodies that belong to this row's loaded members.
        for (SceneBody body : group.bodies()) {
            if (wanted.contains(body.id())) {
                bodies.add(body);
            }
        }
        // When every body matched, the cached group scene is reused as is.
        if (bodies.size() == group.bodies().size()) {
            return group;
        }
        // Keep only the welds between the bodies the row shows.
        List<Scene.Weld> welds = group.welds().stream()
                .filter(weld -> wanted.contains(weld.a()) && wanted.contains(weld.b()))
                .toList();
        // No matching body means no thumbnail.
        return bodies.isEmpty() ? null : new Scene(bodies, welds, null);
    }

    /** `null` until the request completes, and for a request that failed. */
    @Nullable
    private Scene request(Object key, Supplier<CompletableFuture<Scene>> ask) {
        // A get on the access-ordered map also marks the key as recently used.
        CompletableFuture<Scene> future = scenes.get(key);
        if (future == null) {
            future = ask.get();
            scenes.put(key, future);
            // Drops the least recently used future.
            if (scenes.size() > CACHE) {
                scenes.remove(scenes.keySet().iterator().next());
            }
        }
        // Pending and failed futures both give null, so the image area stays empty for them.
        if (!future.isDone() || future.isCompletedExceptionally()) {
            return null;
        }
        try {
            // Any runtime exception raised while reading the result is logged at debug level and
            // treated as no preview.
            return future.getNow(null);
        } catch (RuntimeException e) {
            SableDrydock.LOGGER.debug("[sable_drydock] No preview for {}", key, e);
            return null;
        }
    }

    /** The panel's text: the row's title first, then its details. */
    private List<Component> lines(SideList.Row row) {
        List<Component> lines = new ArrayList<>();
        Object key = row.key();
        // The title leads in the primary text colour; withColor takes RGB without alpha.
        lines.add(row.title().copy().withColor(0xE3E6EA));
        if (key instanceof Path) {
            // Schematic rows show only their title and an optional detail line.
            if (row.detail() != null) {
                lines.add(row.detail());
            }
            return lines;
        }
        List<UUID> members = screen.rows.rowMembers(key);
        // An empty list makes render skip the whole panel.
        if (members.isEmpty()) {
            return List.of();
        }
        if (key instanceof ManagerScreen.GroupKey || key instanceof ManagerScreen.NodeKey) {
            // Group and node rows must carry a detail; a missing one throws here.
            lines.add(Objects.requireNonNull(row.detail()));
            return lines;
        }
        // Single-ship rows take their size, mass, scale and flags from the first member's entry.
        ManagerListPayload.Entry entry = screen.find(members.getFirst());
        if (entry == null) {
            return List.of();
        }
        lines.add(Component.translatable("gui.sable_drydock.manager.info.size",
                entry.sizeX() + "×" + entry.sizeY() + "×" + entry.sizeZ()));
        lines.add(Component.translatable("gui.sable_drydock.manager.info.mass",
                ManagerScreen.formatMass(entry.mass()))
                .append("  ")
                .append(Component.translatable("gui.sable_drydock.manager.info.scale",
                        SubLevelScale.format(entry.scale()))));
        // Each set flag is appended as a sibling, and each sibling then becomes its own line.
        MutableComponent flags = Component.empty();
        flag(flags, entry.has(ManagerListPayload.FROZEN), "frozen", 0xFFAED7F2);
        flag(flags, entry.has(ManagerListPayload.GUARDED), "guarded", 0xFF8ED4C6);
        flag(flags, entry.has(ManagerListPayload.NO_COLLISION), "no_collision", 0xFFCBA8EC);
        flag(flags, entry.has(ManagerListPayload.NOT_LOADED), "not_loaded", 0xFF636A74);
        flag(flags, entry.has(ManagerListPayload.MASS_SET), "mass_set", 0xFFE8CB8E);
        for (Component part : flags.getSiblings()) {
            lines.add(part);
        }
        if (entry.group() >= 0) {
            // Counts every entry in the same group, this one included.
            long count = screen.entries.stream().filter(other -> other.group() == entry.group()).count();
            lines.add(Component.translatable("gui.sable_drydock.manager.flag.in_group", count)
                    .withColor(0xA6BDEB));
        }
        return lines;
    }

    private static void flag(MutableComponent flags, boolean set, String name, int color) {
        if (!set) {
            return;
        }
        // The mask strips the alpha byte from the ARGB constant, leaving the RGB value withColor
        // expects.
        flags.append(Component.translatable("gui.sable_drydock.manager.flag." + name)
                .withColor(color & 0xFFFFFF));
    }

    void close() {
        view.close();
        scenes.clear();
        // Clearing shown makes the next render hand the scene to the view again.
        shown = null;
    }
}
