package com.mivitix.sabledrydock.api;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.phys.Vec2;

/**
 * Maps a point of a sub-level to the screen, so a panel can draw 2D marks over the 3D view.
 */
@FunctionalInterface
public interface DrydockProjector {

    /**
     * The screen position of a point given in the sub-level's plot coordinates; empty when the
     * sub-level is not in the view, is hidden, or the point lies behind the camera.
     */
    Optional<Vec2> project(UUID subLevel, double x, double y, double z);
}
