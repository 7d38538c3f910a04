// Stand-in for Sable's pointer to a sub-level saved in a holding chunk's region entry.
package dev.ryanhcode.sable.sublevel.storage.holding;

import java.util.UUID;

/** {@code index} is the place in the chunk's saved list; {@code id} is checked on read. */
public record SavedSubLevelPointer(UUID id, int index) {
}
