// Stand-in for Sable Cleanup Tools' SubLevelEntry: one listed sub-level (id, level, shown name).
package com.swigbox.sablecleanup.network;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public record SubLevelEntry(UUID id, ResourceLocation levelId, String name) {
}
