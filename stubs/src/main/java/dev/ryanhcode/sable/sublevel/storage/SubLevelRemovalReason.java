// Stand-in for Sable's reason a sub-level leaves its container.
package dev.ryanhcode.sable.sublevel.storage;

public enum SubLevelRemovalReason {
    /** Deleted for good. */
    REMOVED,
    /** Written to storage and taken out of the level; it can be loaded again. */
    UNLOADED
}
