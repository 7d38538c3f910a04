/*
 * Read-only view of a group (an anchor plus its member sub-levels) over a DrydockScene, answering
 * block searches. Results are keyed by sub-level in member order and hold plot coordinates.
 * Members without a scene body or without any match are left out. Searches by Block are cached per
 * block, while predicate searches run again on every call.
 */
package com.mivitix.sabledrydock.api;

import com.mivitix.sabledrydock.client.manager.scene.SceneBody;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class DrydockGroupView {
    private final UUID anchor;
    private final List<UUID> subLevels;
    private final DrydockScene scene;

    /**
     * Filled lazily by positionsOf(Block); this class never clears it, so each block is searched
     * only once per view.
     */
    private final Map<Block, Map<UUID, List<BlockPos>>> byBlock = new HashMap<>();

    DrydockGroupView(UUID anchor, List<UUID> subLevels, DrydockScene scene) {
        this.anchor = Objects.requireNonNull(anchor, "anchor");
        // The member list is copied, so later changes to the caller's list do not affect this
        // view.
        this.subLevels = List.copyOf(subLevels);
        this.scene = Objects.requireNonNull(scene, "scene");
    }

    public UUID anchor() {
        return anchor;
    }

    public List<UUID> subLevels() {
        return subLevels;
    }

    public DrydockScene scene() {
        return scene;
    }

    public boolean blocksOmitted() {
        return scene.blocksOmitted();
    }

    /**
     * Goes through the same cached search as positionsOf(Block).
     */
    public boolean contains(Block block) {
        return !positionsOf(block).isEmpty();
    }

    public Map<UUID, List<BlockPos>> positionsOf(Block block) {
        Objects.requireNonNull(block, "block");
        return byBlock.computeIfAbsent(block, b -> Collections.unmodifiableMap(find(state -> state.is(b))));
    }

    /**
     * A sub-level with no matches, or one that is not a member, gives an empty list.
     */
    public List<BlockPos> positionsOf(UUID subLevel, Block block) {
        return positionsOf(block).getOrDefault(subLevel, List.of());
    }

    public Map<UUID, List<BlockPos>> positionsMatching(Predicate<BlockState> test) {
        return Collections.unmodifiableMap(find(Objects.requireNonNull(test, "test")));
    }

    /**
     * Walks the members in order into a LinkedHashMap, so the result keeps member order. Each
     * matching packed key is split into x, y and z and converted to plot coordinates.
     */
    private Map<UUID, List<BlockPos>> find(Predicate<BlockState> test) {
        Map<UUID, List<BlockPos>> found = new LinkedHashMap<>();
        for (UUID id : subLevels) {
            SceneBody body = scene.body(id);
            if (body == null) continue;

            List<BlockPos> positions = new ArrayList<>();
            for (Long2ObjectMap.Entry<BlockState> entry : body.blockStates().long2ObjectEntrySet()) {
                if (!test.test(entry.getValue())) continue;

                long key = entry.getLongKey();
                positions.add(DrydockScene.toPlot(body, BlockPos.getX(key), BlockPos.getY(key), BlockPos.getZ(key)));
            }
            // Only sub-levels that have at least one match get an entry, as an immutable copy.
            if (!positions.isEmpty()) found.put(id, List.copyOf(positions));
        }
        return found;
    }
}
