// Stand-in for Sable's server-side sub-level: adds user data, the mass tracker and velocities.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.mass.MergedMassTracker;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class ServerSubLevel extends SubLevel {
    private final MergedMassTracker massTracker;
    private final Vector3d linearVelocity = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();
    private @Nullable CompoundTag userDataTag;

    public ServerSubLevel(ServerLevel level, UUID uniqueId, LevelPlot plot, Pose3d pose) {
        super(level, uniqueId, plot, pose);
        this.massTracker = new MergedMassTracker(this);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    /** Extra data other mods keep with the sub-level (saved with it); null until set. */
    public @Nullable CompoundTag getUserDataTag() {
        return userDataTag;
    }

    public void setUserDataTag(@Nullable CompoundTag tag) {
        this.userDataTag = tag;
    }

    public MergedMassTracker getMassTracker() {
        return massTracker;
    }

    /** World-space linear velocity (blocks per second); set through the physics pipeline. */
    public Vector3d getLinearVelocity() {
        return linearVelocity;
    }

    /** World-space angular velocity (radians per second). */
    public Vector3d getAngularVelocity() {
        return angularVelocity;
    }

    /** One server tick: refresh the plot scan now and then, the mass data, the bounds and the last pose. */
    public void tick(long gameTime) {
        if (gameTime % 20 == Math.floorMod(getUniqueId().hashCode(), 20)) {
            getPlot().scan();
        }
        massTracker.update(1.0f);
        if (boundsStale()) {
            updateBoundingBox();
        }
        lastPose().set(logicalPose());
    }
}
