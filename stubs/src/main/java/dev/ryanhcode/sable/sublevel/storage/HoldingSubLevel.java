// Stand-in for Sable's sub-level held (as saved data) by a holding chunk while it is not in the level.
package dev.ryanhcode.sable.sublevel.storage;

import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;

public record HoldingSubLevel(SubLevelData data) {
}
