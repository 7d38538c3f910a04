// Stand-in for NeoForge's TicketController: forces chunks loaded on behalf of an owner id and keeps
// the record per level and owner, so it can be queried and validated.
package net.neoforged.neoforge.common.world.chunk;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

public final class TicketController {
    /** One owner's forced chunks (packed chunk positions), split by whether they tick. */
    public record Tickets(LongSet nonTicking, LongSet ticking) {
        boolean isEmpty() {
            return nonTicking.isEmpty() && ticking.isEmpty();
        }
    }

    /** Lets the owner of a controller drop tickets restored from an earlier run. */
    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper helper);
    }

    public static final class TicketHelper {
        private final Map<UUID, Tickets> tickets;

        TicketHelper(Map<UUID, Tickets> tickets) {
            this.tickets = tickets;
        }

        public Map<UUID, Tickets> getEntityTickets() {
            return Collections.unmodifiableMap(tickets);
        }

        public void removeAllTickets(UUID owner) {
            tickets.remove(owner);
        }
    }

    /** Every controller made, so the level can tell which chunks tickets keep loaded. */
    private static final List<TicketController> ALL = new CopyOnWriteArrayList<>();

    private final ResourceLocation id;
    private final @Nullable LoadingValidationCallback callback;
    private final Map<ServerLevel, Map<UUID, Tickets>> forced = new WeakHashMap<>();

    public TicketController(ResourceLocation id, @Nullable LoadingValidationCallback callback) {
        this.id = id;
        this.callback = callback;
        ALL.add(this);
    }

    /** Stand-ins: every chunk some controller keeps forced in the level, i.e. loaded by tickets. */
    public static LongSet forcedByAny(ServerLevel level) {
        LongSet all = new LongLinkedOpenHashSet();
        for (TicketController controller : ALL) all.addAll(controller.forcedChunks(level));
        return all;
    }

    public ResourceLocation id() {
        return id;
    }

    /** Adds or removes the owner's ticket on one chunk; true when the record changed. */
    public synchronized boolean forceChunk(ServerLevel level, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        Map<UUID, Tickets> byOwner = forced.computeIfAbsent(level, k -> new LinkedHashMap<>());
        // Packed as ChunkPos packs it: x in the low 32 bits, z in the high 32 bits.
        long key = (chunkX & 0xFFFFFFFFL) | ((chunkZ & 0xFFFFFFFFL) << 32);
        if (add) {
            Tickets tickets = byOwner.computeIfAbsent(owner, k -> new Tickets(new LongLinkedOpenHashSet(), new LongLinkedOpenHashSet()));
            return (ticking ? tickets.ticking() : tickets.nonTicking()).add(key);
        }
        Tickets tickets = byOwner.get(owner);
        if (tickets == null) return false;
        boolean changed = (ticking ? tickets.ticking() : tickets.nonTicking()).remove(key);
        if (tickets.isEmpty()) byOwner.remove(owner);
        return changed;
    }

    /** Every chunk this controller keeps forced in the level, whoever owns it. */
    public synchronized LongSet forcedChunks(ServerLevel level) {
        LongSet all = new LongLinkedOpenHashSet();
        for (Tickets tickets : forced.getOrDefault(level, Map.of()).values()) {
            all.addAll(tickets.nonTicking());
            all.addAll(tickets.ticking());
        }
        return LongSets.unmodifiable(all);
    }

    /** Host, on level load: lets the callback drop restored tickets it no longer wants. */
    public synchronized void validate(ServerLevel level) {
        if (callback == null) return;
        Map<UUID, Tickets> byOwner = forced.computeIfAbsent(level, k -> new LinkedHashMap<>());
        callback.validateTickets(level, new TicketHelper(byOwner));
    }
}
