// Stand-in for Sable's helper (Sable.HELPER): which sub-level holds a plot position, plot <-> world
// projection, and a ray clip against the blocks of the sub-levels.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class SubLevelHelper {
    /** A ray hit on a sub-level block: the plot block, the world point and the fraction along the ray. */
    public record Hit(SubLevel subLevel, BlockPos plotBlock, Vector3d location, double fraction) {
    }

    /** The sub-level whose plot holds the block, or null (world blocks and unknown levels). */
    public @Nullable SubLevel getContaining(Level level, BlockPos pos) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        return container == null ? null : container.getContaining(pos);
    }

    /** The nearest sub-level block the world segment passes through, or null. */
    public @Nullable Hit clip(Level level, Vector3dc from, Vector3dc to) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }
        Hit best = null;
        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel.isRemoved() || subLevel.getPlot().getBoundingBox().isEmpty()) {
                continue;
            }
            // The pose is affine, so a fraction along the plot-space segment is the same along the world one.
            Vector3d a = subLevel.logicalPose().transformPositionInverse(new Vector3d(from));
            Vector3d b = subLevel.logicalPose().transformPositionInverse(new Vector3d(to));
            double limit = best == null ? 1.0 : best.fraction();
            Hit hit = march(level, subLevel, a, b, limit);
            if (hit != null) {
                best = hit;
            }
        }
        if (best != null) {
            best.location().set(from).lerp(to, best.fraction());
        }
        return best;
    }

    // Voxel walk along a -> b inside the plot's block bounds.
    private static @Nullable Hit march(Level level, SubLevel subLevel, Vector3d a, Vector3d b, double limit) {
        var box = subLevel.getPlot().getBoundingBox();
        Vector3d d = new Vector3d(b).sub(a);
        double[] t = {0.0, limit};
        if (!slab(a.x, d.x, box.minX(), box.maxX() + 1.0, t) || !slab(a.y, d.y, box.minY(), box.maxY() + 1.0, t)
                || !slab(a.z, d.z, box.minZ(), box.maxZ() + 1.0, t)) {
            return null;
        }
        double eps = 1.0e-9;
        Vector3d p = new Vector3d(d).mul(t[0] + eps).add(a);
        int x = (int) Math.floor(p.x), y = (int) Math.floor(p.y), z = (int) Math.floor(p.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double dx = sx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / d.x);
        double dy = sy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / d.y);
        double dz = sz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / d.z);
        double nx = sx == 0 ? Double.POSITIVE_INFINITY : ((sx > 0 ? x + 1 - a.x : a.x - x) / Math.abs(d.x));
        double ny = sy == 0 ? Double.POSITIVE_INFINITY : ((sy > 0 ? y + 1 - a.y : a.y - y) / Math.abs(d.y));
        double nz = sz == 0 ? Double.POSITIVE_INFINITY : ((sz > 0 ? z + 1 - a.z : a.z - z) / Math.abs(d.z));
        double at = t[0];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        while (at <= t[1]) {
            BlockState state = level.getBlockState(pos.set(x, y, z));
            if (state != null && !state.isAir()) {
                return new Hit(subLevel, new BlockPos(x, y, z), new Vector3d(), at);
            }
            if (nx <= ny && nx <= nz) {
                at = nx;
                nx += dx;
                x += sx;
            } else if (ny <= nz) {
                at = ny;
                ny += dy;
                y += sy;
            } else {
                at = nz;
                nz += dz;
                z += sz;
            }
        }
        return null;
    }

    // Narrows t = [enter, exit] to the part of the ray between min and max on one axis.
    private static boolean slab(double origin, double dir, double min, double max, double[] t) {
        if (Math.abs(dir) < 1.0e-12) {
            return origin >= min && origin <= max;
        }
        double t0 = (min - origin) / dir;
        double t1 = (max - origin) / dir;
        if (t0 > t1) {
            double s = t0;
            t0 = t1;
            t1 = s;
        }
        t[0] = Math.max(t[0], t0);
        t[1] = Math.min(t[1], t1);
        return t[0] <= t[1];
    }
}
