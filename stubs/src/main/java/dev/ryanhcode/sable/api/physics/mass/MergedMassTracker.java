// Stand-in for Sable's mass tracker of a sub-level: mass, centre of mass (plot coordinates) and inertia
// tensor from the plot's blocks (each non-air block weighs 1), uploaded to the physics pipeline.
package dev.ryanhcode.sable.api.physics.mass;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.util.SableMathUtils;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class MergedMassTracker {
    /** Mass of one block. */
    public static final double BLOCK_MASS = 1.0;

    private final ServerSubLevel subLevel;
    private double mass;
    private double inverseMass;
    private final Matrix3d inertiaTensor = new Matrix3d();
    private final Matrix3d inverseInertiaTensor = new Matrix3d();
    @Nullable
    private Vector3d centerOfMass;

    // Sums over the last scanned block list, relative to the plot centre (keeps the numbers small).
    private long @Nullable [] summedBlocks;
    private final Vector3d reference = new Vector3d();
    private double sumMass;
    private final Vector3d sumFirst = new Vector3d();
    private final Matrix3d sumSecond = new Matrix3d();

    public MergedMassTracker(ServerSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    /** Recomputes the natural mass data from the plot's blocks, then uploads it. */
    public void update(final float partialPhysicsTick) {
        long[] blocks = subLevel.getPlot().blocks();
        if (blocks != summedBlocks) {
            sum(blocks);
        }
        mass = sumMass;
        if (mass > 0.0) {
            Vector3d com = new Vector3d(sumFirst).div(mass);
            // I about the reference (point masses + unit cubes), then moved to the centre of mass.
            inertiaTensor.set(sumSecond);
            double cube = mass / 6.0;
            inertiaTensor.m00 += cube;
            inertiaTensor.m11 += cube;
            inertiaTensor.m22 += cube;
            SableMathUtils.fmaInertiaTensor(com, -mass, inertiaTensor);
            com.add(reference);
            if (centerOfMass == null) {
                centerOfMass = com;
            } else {
                centerOfMass.set(com);
            }
            inverseMass = 1.0 / mass;
            inertiaTensor.invert(inverseInertiaTensor);
        } else {
            centerOfMass = null;
            inverseMass = 0.0;
            inertiaTensor.zero();
            inverseInertiaTensor.zero();
        }
        this.uploadData();
    }

    private void sum(long[] blocks) {
        BlockPos c = subLevel.getPlot().getCenterBlock();
        reference.set(c.getX(), c.getY(), c.getZ());
        sumMass = 0.0;
        sumFirst.zero();
        sumSecond.zero();
        Vector3d r = new Vector3d();
        for (long packed : blocks) {
            r.set(BlockPos.getX(packed) + 0.5, BlockPos.getY(packed) + 0.5, BlockPos.getZ(packed) + 0.5).sub(reference);
            sumMass += BLOCK_MASS;
            sumFirst.fma(BLOCK_MASS, r);
            SableMathUtils.fmaInertiaTensor(r, BLOCK_MASS, sumSecond);
        }
        summedBlocks = blocks;
    }

    /** Hands the current mass data to the level's physics pipeline. */
    private void uploadData() {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(subLevel.getLevel());
        if (container != null) {
            container.physicsSystem().getPipeline().setMassData(subLevel, mass, centerOfMass, inertiaTensor);
        }
    }

    /** Centre of mass in plot coordinates; null while the body has no mass. */
    public @Nullable Vector3dc getCenterOfMass() {
        return centerOfMass;
    }
}
