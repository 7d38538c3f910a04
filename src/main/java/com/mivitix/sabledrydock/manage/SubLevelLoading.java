package com.mivitix.sabledrydock.manage;

import com.mivitix.sabledrydock.SableDrydock;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Keeps the chunks of the structures a player is working on force-loaded.
 *
 * <p>A loaded sub-level keeps the chunks under its bounding box. A sub-level that is only saved
 * (see {@link UnloadedSubLevels}) keeps the chunk that holds it, its saved bounds and the saved
 * bounds of its dependencies, and the player is told once it has arrived.</p>
 *
 * <p>The caller states what it wants ({@link #setWanted}); the forced chunks are brought up to
 * date every {@link #PERIOD_TICKS} ticks.</p>
 */
public final class SubLevelLoading {

    /**
     * Targets kept per player.
     */
    public static final int MAX_SUB_LEVELS = 64;

    /**
     * Chunks forced per player, across all levels.
     */
    private static final int MAX_CHUNKS = 512;

    /**
     * Chunks forced per target.
     */
    private static final int MAX_CHUNKS_PER_SUB_LEVEL = 64;

    /**
     * How often, in ticks, the forced chunks are brought up to date.
     */
    private static final int PERIOD_TICKS = 10;

    // Tickets left over from an earlier run are dropped when they are validated.
    private static final TicketController TICKETS = new TicketController(
            SableDrydock.id("manager_work"),
            (level, holder) -> List.copyOf(holder.getEntityTickets().keySet()).forEach(holder::removeAllTickets));

    /**
     * One structure someone is working on: the level it is in, and its id: a sub-level if loaded, a
     * saved snapshot otherwise.
     */
    public record Target(ResourceKey<Level> level, UUID id) {
    }

    /**
     * Structures each player is working on.
     */
    private static final Map<UUID, List<Target>> WANTED = new ConcurrentHashMap<>();

    // What is forced for each player, per level, and which saved sub-levels each player still waits on.
    private static final Map<UUID, Map<ResourceKey<Level>, Set<Long>>> FORCED = new HashMap<>();
    private static final Map<UUID, Set<UUID>> WAITING = new HashMap<>();

    /**
     * Players some of whose awaited sub-levels have arrived since the last tick.
     */
    private static final Set<UUID> READY = new HashSet<>();

    /**
     * Told when this player's requested sub-levels have arrived, so the tool can ask again rather
     * than wait.
     */
    private static Consumer<ServerPlayer> onReady = player -> {
    };

    private SubLevelLoading() {
    }

    public static void register(final IEventBus modBus) {
        // The ticket controller is registered on the mod bus; the tick and player events go on the
        // game bus.
        modBus.addListener((final RegisterTicketControllersEvent event) -> event.register(TICKETS));
        NeoForge.EVENT_BUS.addListener(SubLevelLoading::onTick);

        // A player who leaves gives up their forced chunks.
        NeoForge.EVENT_BUS.addListener((final PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                // Removed from WANTED first, so the next periodic pass does not force the chunks
                // again.
                WANTED.remove(player.getUUID());
                release(player.server, player.getUUID());
            }
        });

        NeoForge.EVENT_BUS.addListener((final ServerStoppedEvent event) -> {
            WANTED.clear();
            FORCED.clear();
            WAITING.clear();
            READY.clear();
        });
    }

    /**
     * Sets the listener told when a player's awaited sub-levels arrive.
     */
    public static void onReady(final Consumer<ServerPlayer> listener) {
        onReady = listener;
    }

    /**
     * What this player is working on, keeping the chunks around it forced.
     *
     * <p>At most {@link #MAX_SUB_LEVELS} targets are kept; an empty list releases everything the
     * player held. The keeping works whether the targets are loaded or not.</p>
     */
    public static void setWanted(final ServerPlayer player, final List<Target> targets) {
        // The list is cut to MAX_SUB_LEVELS before duplicates are removed, so duplicates count
        // toward the limit. The kept list is immutable and in first-seen order.
        final List<Target> kept = List.copyOf(new LinkedHashSet<>(
                targets.subList(0, Math.min(targets.size(), MAX_SUB_LEVELS))));

        if (kept.isEmpty()) {
            WANTED.remove(player.getUUID());
            release(player.server, player.getUUID());
            return;
        }
        WANTED.put(player.getUUID(), kept);
        // Reconciles at once rather than waiting for the next periodic tick.
        reconcile(player.server, player.getUUID(), kept);
    }

    /**
     * A sub-level has just been added. If someone was waiting on it, they are told on the next tick.
     */
    static void onLoaded(final ServerLevel level, final UUID id) {
        // The id is removed from every player's waiting set, so each player is told at most once
        // per arrival.
        for (final var entry : WAITING.entrySet()) {
            if (entry.getValue().remove(id)) {
                READY.add(entry.getKey());
            }
        }
    }

    private static void onTick(final ServerTickEvent.Post event) {
        final MinecraftServer server = event.getServer();
        // Ready players are told on every tick, not only on periodic ones. Players who have gone
        // offline are skipped and dropped.
        if (!READY.isEmpty()) {
            for (final UUID id : List.copyOf(READY)) {
                final ServerPlayer player = server.getPlayerList().getPlayer(id);
                if (player != null) {
                    onReady.accept(player);
                }
            }
            READY.clear();
        }
        // A periodic pass runs on ticks 0, 10, 20 and so on.
        if (server.getTickCount() % PERIOD_TICKS != 0) {
            return;
        }
        for (final var entry : WANTED.entrySet()) {
            reconcile(server, entry.getKey(), entry.getValue());
        }
    }

    private static void reconcile(final MinecraftServer server, final UUID player, final List<Target> targets) {
        final Map<ResourceKey<Level>, Set<Long>> wanted = new HashMap<>();
        final Set<UUID> waiting = new HashSet<>();
        int total = 0;

        for (final Target target : targets) {
            final ServerLevel structureLevel = server.getLevel(target.level());
            // A target whose level is not loaded adds no chunks, so any chunks it held are
            // released below.
            if (structureLevel == null) {
                continue;
            }

            final List<Long> chunks = new ArrayList<>();
            final ServerSubLevel loaded = SubLevelManager.byId(structureLevel, target.id());
            if (loaded != null) {
                addChunks(chunks, loaded.boundingBox());
            } else {
                final UnloadedSubLevels.Saved saved = UnloadedSubLevels.find(structureLevel, target.id());
                if (saved == null) {
                    // A target that is neither loaded nor saved is not waited on and adds no
                    // chunks.
                    continue;
                }
                // Not here yet: wait for it, and force the chunk that holds it, the chunks it stands
                // on, and the chunks of its saved dependencies.
                waiting.add(target.id());
                // The holding chunk goes in first, so the per-target cap never cuts it.
                chunks.add(saved.holdingChunk().toLong());
                addChunks(chunks, saved.bounds());
                for (final UUID dependency : saved.dependencies()) {
                    final UnloadedSubLevels.Saved part = UnloadedSubLevels.find(structureLevel, dependency);
                    if (part != null) {
                        addChunks(chunks, part.bounds());
                    }
                }
            }

            // Targets in the same level share one set, so a chunk they share is forced once.
            final Set<Long> forLevel = wanted.computeIfAbsent(target.level(), ignored -> new LinkedHashSet<>());
            // taken counts every chunk this target tried, including chunks another target already
            // added; total counts only new chunks. For example, eight targets with 64 distinct
            // chunks each fill all 512, and a ninth gets none.
            int taken = 0;
            for (final long key : chunks) {
                if (taken >= MAX_CHUNKS_PER_SUB_LEVEL || total >= MAX_CHUNKS) {
                    break;
                }
                if (forLevel.add(key)) {
                    total++;
                }
                taken++;
            }
        }

        // Force only what is new, and release what is no longer wanted.
        final Map<ResourceKey<Level>, Set<Long>> before = FORCED.getOrDefault(player, Map.of());
        for (final var entry : wanted.entrySet()) {
            final ServerLevel forcedIn = server.getLevel(entry.getKey());
            final Set<Long> had = before.getOrDefault(entry.getKey(), Set.of());
            for (final long key : entry.getValue()) {
                if (!had.contains(key) && forcedIn != null) {
                    // The ticket is owned by the player's UUID and is ticking. Releasing it must
                    // pass the same ticking flag.
                    TICKETS.forceChunk(forcedIn, player, ChunkPos.getX(key), ChunkPos.getZ(key), true, true);
                }
            }
        }
        for (final var entry : before.entrySet()) {
            final ServerLevel forcedIn = server.getLevel(entry.getKey());
            final Set<Long> keep = wanted.getOrDefault(entry.getKey(), Set.of());
            for (final long key : entry.getValue()) {
                if (!keep.contains(key) && forcedIn != null) {
                    TICKETS.forceChunk(forcedIn, player, ChunkPos.getX(key), ChunkPos.getZ(key), false, true);
                }
            }
        }

        FORCED.put(player, wanted);
        // Both records are replaced whole, so a target no longer wanted stops being waited on.
        WAITING.put(player, waiting);
    }

    private static void addChunks(final List<Long> into, final BoundingBox3dc box) {
        // The box is widened by one block, then block coordinates become chunk coordinates. For
        // example, minX 15.5 gives floor(14.5) = 14 >> 4 = 0, and maxX 31.2 gives 32 >> 4 = 2, so
        // chunks 0 to 2. The arithmetic shift rounds negative values down: -1 >> 4 = -1.
        final int minX = Mth.floor(box.minX() - 1) >> 4;
        final int maxX = Mth.floor(box.maxX() + 1) >> 4;
        final int minZ = Mth.floor(box.minZ() - 1) >> 4;
        final int maxZ = Mth.floor(box.maxZ() + 1) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                into.add(ChunkPos.asLong(x, z));
            }
        }
    }

    private static void release(final MinecraftServer server, final UUID player) {
        // Clears what is forced and what is awaited, but not WANTED; callers remove that
        // themselves.
        final Map<ResourceKey<Level>, Set<Long>> forced = FORCED.remove(player);
        WAITING.remove(player);
        if (forced == null) {
            return;
        }
        for (final var entry : forced.entrySet()) {
            final ServerLevel forcedIn = server.getLevel(entry.getKey());
            if (forcedIn == null) {
                continue;
            }
            for (final long key : entry.getValue()) {
                TICKETS.forceChunk(forcedIn, player, ChunkPos.getX(key), ChunkPos.getZ(key), false, true);
            }
        }
    }
}
