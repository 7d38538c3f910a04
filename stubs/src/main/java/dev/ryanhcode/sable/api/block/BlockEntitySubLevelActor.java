// Stand-in for Sable's block-entity hook: a block entity in a plot may declare the sub-levels it is joined to.
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

public interface BlockEntitySubLevelActor {
    /** Sub-levels this block entity connects its sub-level to; null when it declares none. */
    default @Nullable Collection<SubLevel> sable$getConnectionDependencies() {
        return null;
    }
}
