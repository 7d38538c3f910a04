// Stand-in for Sable's mutable axis-aligned box of doubles.
package dev.ryanhcode.sable.companion.math;

import org.joml.Vector3d;

public class BoundingBox3d implements BoundingBox3dc {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox3d() {
    }

    public BoundingBox3d(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        set(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** The space covered by a box of blocks (max + 1 on each axis). */
    public BoundingBox3d(BoundingBox3ic blocks) {
        set(blocks.minX(), blocks.minY(), blocks.minZ(), blocks.maxX() + 1.0, blocks.maxY() + 1.0, blocks.maxZ() + 1.0);
    }

    public BoundingBox3d set(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        return this;
    }

    /** This box's eight corners mapped through the pose, enclosed in {@code dest}. */
    public BoundingBox3d transform(Pose3dc pose, BoundingBox3d dest) {
        double[] out = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        Vector3d corner = new Vector3d();
        for (int i = 0; i < 8; i++) {
            corner.set((i & 1) == 0 ? minX : maxX, (i & 2) == 0 ? minY : maxY, (i & 4) == 0 ? minZ : maxZ);
            pose.transformPosition(corner);
            out[0] = Math.min(out[0], corner.x);
            out[1] = Math.min(out[1], corner.y);
            out[2] = Math.min(out[2], corner.z);
            out[3] = Math.max(out[3], corner.x);
            out[4] = Math.max(out[4], corner.y);
            out[5] = Math.max(out[5], corner.z);
        }
        return dest.set(out[0], out[1], out[2], out[3], out[4], out[5]);
    }

    @Override public double minX() { return minX; }
    @Override public double minY() { return minY; }
    @Override public double minZ() { return minZ; }
    @Override public double maxX() { return maxX; }
    @Override public double maxY() { return maxY; }
    @Override public double maxZ() { return maxZ; }

    @Override
    public String toString() {
        return "BoundingBox3d[" + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
