// Stand-in for Sable's sub-level: a rigid body of blocks kept in a plot of the same level, shown in the
// world through its pose (plot coordinates -> world coordinates).
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class SubLevel {
    private final Level level;
    private final UUID uniqueId;
    private final LevelPlot plot;
    private final Pose3d logicalPose;
    private final Pose3d lastPose;
    private final BoundingBox3d boundingBox = new BoundingBox3d();
    private final Pose3d boundsPose = new Pose3d();
    private @Nullable String name;
    private volatile boolean removed;

    protected SubLevel(Level level, UUID uniqueId, LevelPlot plot, Pose3d pose) {
        this.level = level;
        this.uniqueId = uniqueId;
        this.plot = plot;
        this.logicalPose = new Pose3d(pose);
        this.lastPose = new Pose3d(pose);
        plot.attach(this);
    }

    public Level getLevel() {
        return level;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public @Nullable String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    /** The live pose; writing into it moves the body (the bounds follow on the next tick). */
    public Pose3d logicalPose() {
        return logicalPose;
    }

    /** The pose at the end of the previous tick. */
    public Pose3d lastPose() {
        return lastPose;
    }

    /** World bounds of the plot's blocks under the logical pose. */
    public BoundingBox3dc boundingBox() {
        return boundingBox;
    }

    /** Recomputes the world bounds from the plot's block bounds and the logical pose. */
    public void updateBoundingBox() {
        if (plot.getBoundingBox().isEmpty()) {
            Pose3d p = logicalPose;
            boundingBox.set(p.position().x(), p.position().y(), p.position().z(),
                    p.position().x(), p.position().y(), p.position().z());
        } else {
            new BoundingBox3d(plot.getBoundingBox()).transform(logicalPose, boundingBox);
        }
        boundsPose.set(logicalPose);
        plot.clearBoundsChanged();
    }

    /** True when the pose or the plot's blocks changed since the bounds were computed. */
    public boolean boundsStale() {
        return plot.boundsChanged() || !boundsPose.equalsPose(logicalPose);
    }

    public boolean isRemoved() {
        return removed;
    }

    public void markRemoved() {
        this.removed = true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + uniqueId + (name == null ? "" : ", " + name) + "]";
    }
}
