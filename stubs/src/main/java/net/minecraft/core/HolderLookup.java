// Stand-in for Minecraft's HolderLookup: only its Provider (registry access handed to save/load) is used.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
