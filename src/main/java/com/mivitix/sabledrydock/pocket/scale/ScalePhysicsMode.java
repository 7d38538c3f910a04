package com.mivitix.sabledrydock.pocket.scale;

/** How a moving resize treats the body's physics while the displayed scale changes. */
public enum ScalePhysicsMode {
    /**
     * The body keeps flying under physics; its pivot is held in the body's own frame, so the
     * pivot follows the body wherever physics carries it while the size changes around it.
     */
    TRACKING
}
