package com.mivitix.sabledrydock.api;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.ResourceLocation;

/**
 * The registry of {@link DrydockTool}s the manager offers.
 *
 * <p>A second registration under the same id is an error.</p>
 */
public final class DrydockTools {
    /**
     * A sorted concurrent map: all() comes out in id order, and tools can be registered and listed
     * from different threads.
     */
    private static final Map<ResourceLocation, DrydockTool> TOOLS = new ConcurrentSkipListMap<>();

    /**
     * Bumped by {@link #refreshAvailability()}, so the manager knows to ask its tools for their availability again.
     */
    static final AtomicInteger GENERATION = new AtomicInteger();

    private DrydockTools() {}

    /**
     * Registers a tool. Throws on a duplicate id.
     */
    public static void register(DrydockTool tool) {
        Objects.requireNonNull(tool, "tool");
        ResourceLocation id = Objects.requireNonNull(tool.id(), "tool id");
        // putIfAbsent makes the duplicate check and the insert one step, so two racing
        // registrations cannot both succeed.
        if (TOOLS.putIfAbsent(id, tool) != null)
            throw new IllegalArgumentException("A Drydock tool with the id " + id + " is already registered");
    }

    /**
     * Every registered tool, in id order.
     */
    public static List<DrydockTool> all() {
        // A copied snapshot: tools registered later do not appear in a list already returned.
        return List.copyOf(TOOLS.values());
    }

    /**
     * The tool registered under the id, if any.
     */
    public static Optional<DrydockTool> get(ResourceLocation id) {
        return Optional.ofNullable(TOOLS.get(id));
    }

    /**
     * Tells the manager the answers to its tools' {@code availability} calls may have changed even though no tool was added or removed.
     */
    public static void refreshAvailability() {
        // Only the counter changes; the manager compares it with the value it last saw.
        GENERATION.incrementAndGet();
    }
}
