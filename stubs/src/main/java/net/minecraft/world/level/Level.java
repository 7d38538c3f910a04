// Stand-in for Minecraft's Level: a dimension holding block states (air by default), block entities,
// entities and the game time, all in memory, with a block ray cast.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class Level implements BlockAndTintGetter {
    public static final ResourceKey<Level> OVERWORLD = dimensionKey("overworld");
    public static final ResourceKey<Level> NETHER = dimensionKey("the_nether");

    /** The registry lookup handed to saving code; the stand-in has no data-driven registries. */
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {
    };

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private long gameTime;
    private final Long2ObjectOpenHashMap<BlockState> states = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<BlockEntity> blockEntityMap = new Long2ObjectOpenHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final List<Clipper> clippers = new CopyOnWriteArrayList<>();
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    private static ResourceKey<Level> dimensionKey(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", path));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    /**
     * Always null in this stub, where a server-side Minecraft level returns its server.
     */
    public @Nullable MinecraftServer getServer() {
        return null;
    }

    public HolderLookup.Provider registryAccess() {
        return REGISTRIES;
    }

    public long getGameTime() {
        return gameTime;
    }

    /** Advances the game time by one tick. */
    public void tickTime() {
        gameTime++;
    }

    // ---- blocks

    @Override
    public synchronized BlockState getBlockState(BlockPos pos) {
        // Any position never set reads as plain air, even outside the build height, where
        // Minecraft's level gives void air.
        BlockState state = states.get(pos.asLong());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Sets the state; a block with a block entity gets a fresh one. False when nothing changed. */
    public synchronized boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) {
            return false;
        }
        long key = pos.asLong();
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        if (state.isAir()) {
            states.remove(key);
        } else {
            states.put(key, state);
        }
        BlockEntity existing = blockEntityMap.get(key);
        if (existing != null && (old.getBlock() != state.getBlock() || !state.hasBlockEntity())) {
            removeBlockEntity(pos);
            existing = null;
        }
        if (existing != null) {
            existing.setBlockState(state);
        } else if (state.hasBlockEntity()) {
            BlockEntity created = state.getBlock().newBlockEntity(pos.immutable(), state);
            if (created != null) {
                setBlockEntity(created);
            }
        }
        return true;
    }

    @Override
    public synchronized @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntityMap.get(pos.asLong());
    }

    public synchronized void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) {
            return;
        }
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntityMap.put(pos.asLong(), blockEntity);
        if (old != null && old != blockEntity) {
            old.setRemoved();
        }
    }

    public synchronized void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntityMap.remove(pos.asLong());
        if (removed != null) {
            removed.setRemoved();
        }
    }

    // ---- rendering queries

    @Override
    public float getShade(Direction direction, boolean shade) {
        if (!shade) {
            return 1.0F;
        }
        if (direction == Direction.DOWN) {
            return 0.5F;
        }
        if (direction == Direction.UP) {
            return 1.0F;
        }
        return direction == Direction.NORTH || direction == Direction.SOUTH ? 0.8F : 0.6F;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        // The resolver gets only this block's own x and z here, without the blending over nearby
        // biome columns that Minecraft's client level does.
        return resolver.getColor(pos.getX(), pos.getZ());
    }

    // ---- entities

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.contains(entity)) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public List<Entity> getAllEntities() {
        return List.copyOf(entities);
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && filter.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    // ---- ray casts

    /**
     * Something else in the level a ray can hit (the blocks of a moving structure, say): answers a
     * BLOCK hit on the segment, or null.
     */
    @FunctionalInterface
    public interface Clipper {
        @Nullable BlockHitResult clip(Level level, Vec3 from, Vec3 to, boolean fluids);
    }

    public void addClipper(Clipper clipper) {
        clippers.add(clipper);
    }

    /** The nearest block hit on the segment (level blocks and every clipper), or a miss at {@code to}. */
    public BlockHitResult clip(Vec3 from, Vec3 to, boolean fluids) {
        BlockHitResult best = clipBlocks(from, to, fluids);
        double bestDistance = best.getType() == HitResult.Type.BLOCK ? from.distanceToSqr(best.getLocation()) : Double.MAX_VALUE;
        for (Clipper clipper : clippers) {
            BlockHitResult hit = clipper.clip(this, from, to, fluids);
            if (hit != null && hit.getType() == HitResult.Type.BLOCK) {
                double distance = from.distanceToSqr(hit.getLocation());
                if (distance < bestDistance) {
                    best = hit;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    /**
     * Every non-air block stops the ray as a full cube in this stub, where Minecraft's ray cast
     * tests each block's own outline or collision shape and the fluid's shape.
     */
    private boolean blocksRay(BlockPos pos, boolean fluids) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        // A pure fluid block only stops the ray when fluids count.
        return fluids || state.getFluidState().isEmpty();
    }

    /** Voxel walk (Amanatides-Woo) through full-cube blocks. */
    private BlockHitResult clipBlocks(Vec3 from, Vec3 to, boolean fluids) {
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        int x = (int) Math.floor(from.x);
        int y = (int) Math.floor(from.y);
        int z = (int) Math.floor(from.z);
        BlockPos start = new BlockPos(x, y, z);
        if (blocksRay(start, fluids)) {
            return new BlockHitResult(from, nearest(-dx, -dy, -dz), start, true);
        }
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dx);
        double deltaY = stepY == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dy);
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dz);
        double maxX = stepX > 0 ? (x + 1 - from.x) * deltaX : stepX < 0 ? (from.x - x) * deltaX : Double.MAX_VALUE;
        double maxY = stepY > 0 ? (y + 1 - from.y) * deltaY : stepY < 0 ? (from.y - y) * deltaY : Double.MAX_VALUE;
        double maxZ = stepZ > 0 ? (z + 1 - from.z) * deltaZ : stepZ < 0 ? (from.z - z) * deltaZ : Double.MAX_VALUE;
        while (true) {
            double t;
            Direction face;
            if (maxX <= maxY && maxX <= maxZ) {
                t = maxX;
                x += stepX;
                maxX += deltaX;
                face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (maxY <= maxZ) {
                t = maxY;
                y += stepY;
                maxY += deltaY;
                face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = maxZ;
                z += stepZ;
                maxZ += deltaZ;
                face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            if (t > 1.0) {
                break;
            }
            BlockPos pos = new BlockPos(x, y, z);
            if (blocksRay(pos, fluids)) {
                return new BlockHitResult(new Vec3(from.x + dx * t, from.y + dy * t, from.z + dz * t), face, pos, false);
            }
        }
        return BlockHitResult.miss(to, nearest(-dx, -dy, -dz),
                new BlockPos((int) Math.floor(to.x), (int) Math.floor(to.y), (int) Math.floor(to.z)));
    }

    /** The axis direction closest to the vector. */
    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x);
        double ay = Math.abs(y);
        double az = Math.abs(z);
        if (ax >= ay && ax >= az) {
            return x >= 0 ? Direction.EAST : Direction.WEST;
        }
        if (ay >= az) {
            return y >= 0 ? Direction.UP : Direction.DOWN;
        }
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension + "]";
    }
}
