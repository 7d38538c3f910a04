/*
 * Answers block queries for one scene body from its long-keyed block map, so a renderer can draw
 * the body as if it were a small level; unknown positions read as air. Block entities are rebuilt
 * lazily from the body's stored tags on the first getBlockEntity call for a position, then cached,
 * nulls included. When the body has tags, Create is loaded and a client level exists, the
 * constructor builds a Catnip preview host that receives each rebuilt block entity; otherwise each
 * one is bound to the client level. Light and tint come from the current client level, while
 * shading is flat.
 */
package com.mivitix.sabledrydock.client.manager.scene;

import com.mivitix.sabledrydock.SableDrydock;
import com.mivitix.sabledrydock.client.compat.CatnipPreviewLevel;
import com.mivitix.sabledrydock.compat.OptionalMods;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

/**
 * The block getter of a scene body: its own blocks, fullbright, with block entities loaded from their tags
 * once and cached.
 *
 * <p>When Create is loaded, block entities are placed in a Catnip preview level; otherwise they are bound to
 * the client level.</p>
 */
final class SceneBlocks implements BlockAndTintGetter {

    private final SceneBody body;
    private final Long2ObjectOpenHashMap<BlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();
    private final @Nullable PreviewHost host;
    /**
     * Static, so the fallback warning is logged once across all bodies instead of once per body.
     */
    private static boolean hostWarned;

    SceneBlocks(SceneBody body) {
        this.body = body;
        // No host is built for a body without block entity tags, since nothing would be added to
        // it.
        this.host = body.blockEntityTags.isEmpty() ? null : createHost(body);
    }

    private static @Nullable PreviewHost createHost(SceneBody body) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no client level or without Create, there is no host, and block entities are bound
        // to the client level.
        if (level == null || !OptionalMods.CREATE.loaded()) return null;
        try {
            // The preview level takes BlockPos keys, so the body's packed long keys are unpacked;
            // the body's sizes give its bounds.
            Map<BlockPos, BlockState> blocks = new HashMap<>(body.blocks.size());
            for (var entry : body.blocks.long2ObjectEntrySet()) {
                blocks.put(BlockPos.of(entry.getLongKey()), entry.getValue());
            }
            return CatnipPreviewLevel.create(level, blocks, body.sizeX(), body.sizeY(), body.sizeZ());
        } catch (LinkageError | RuntimeException e) {
            if (!hostWarned) {
                hostWarned = true;
                SableDrydock.LOGGER.warn("[sable_drydock] Create's schematic level is unavailable; previews use the client level", e);
            }
            return null;
        }
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Positions are packed with asLong to match the keys of body.blocks.
        BlockState state = body.blocks.get(pos.asLong());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        // The fluid follows the block state, so a waterlogged block reports its water.
        return getBlockState(pos).getFluidState();
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        long key = pos.asLong();
        // containsKey is checked because get returns null both for a cached absent entity and for
        // a key not yet tried.
        if (blockEntities.containsKey(key)) return blockEntities.get(key);

        BlockEntity blockEntity = null;
        CompoundTag tag = body.blockEntityTags.get(key);
        ClientLevel level = Minecraft.getInstance().level;
        // A missing client level on the first call also ends in a cached null, so that position
        // stays empty later.
        if (tag != null && level != null) {
            var state = getBlockState(pos);
            try {
                // immutable guards against a mutable pos passed in by the caller being kept by the
                // block entity.
                var localPos = pos.immutable();
                blockEntity = BlockEntity.loadStatic(localPos, state, tag, level.registryAccess());
                if (blockEntity != null) {
                    if (host != null) {
                        host.addBlockEntity(localPos, blockEntity);
                    } else {
                        blockEntity.setLevel(level);
                    }
                }
            } catch (RuntimeException e) {
                SableDrydock.LOGGER.warn("[sable_drydock] Could not rebuild block entity of {} for a preview", state, e);
                // A failed rebuild is cached as null below, so it is logged once per position and
                // not retried.
                blockEntity = null;
            }
        }
        // Absent answers are cached along with the present ones.
        blockEntities.put(key, blockEntity);
        return blockEntity;
    }

    @Override
    public float getShade(Direction direction, boolean shade) {
        // Returning 1.0 for every direction and flag leaves faces unshaded, matching the
        // fullbright look.
        return 1.0F;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        var level = Minecraft.getInstance().level;
        // There is no fallback light engine, so this fails when called with no client level.
        if (level == null) throw new IllegalStateException("No client level");
        return level.getLightEngine();
    }

    /**
     * Tints by the biome at the player's position, or white without a level or player.
     */
    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        var minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) return 0xFFFFFF;
        // The pos argument is ignored: every block takes the biome tint at the player's position.
        return minecraft.level.getBlockTint(minecraft.player.blockPosition(), resolver);
    }

    @Override
    public int getHeight() {
        // Together with the minimum of -2048, this gives a build range of -2048 up to 2047.
        return 4096;
    }

    @Override
    public int getMinBuildHeight() {
        return -2048;
    }
}
