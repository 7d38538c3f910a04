// Stand-in for Sable's read-only box of block coordinates (both corners inclusive).
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3ic {
    int minX();

    int minY();

    int minZ();

    int maxX();

    int maxY();

    int maxZ();

    default boolean isEmpty() {
        return maxX() < minX() || maxY() < minY() || maxZ() < minZ();
    }

    /** Number of blocks covered; 0 when empty. */
    default long volume() {
        return isEmpty() ? 0L
                : (long) (maxX() - minX() + 1) * (maxY() - minY() + 1) * (maxZ() - minZ() + 1);
    }
}
