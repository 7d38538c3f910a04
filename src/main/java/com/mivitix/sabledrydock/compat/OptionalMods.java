package com.mivitix.sabledrydock.compat;

import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;

/**
 * The optional mods Drydock works with, by mod id, and the sentence shown when a feature needs
 * one that is not installed.
 */
public enum OptionalMods {
    /** Welds and joints between sub-levels. */
    SYNAXIS("synaxis", "Synaxis"),
    /** Block entities in the 3D preview. */
    CREATE("create", "Create");

    private final String modId;
    private final String displayName;

    OptionalMods(String modId, String displayName) {
        this.modId = modId;
        this.displayName = displayName;
    }

    /** Whether the mod is installed in this game. */
    public boolean loaded() {
        // Asked each time: the answer is cheap and never changes once mods are loaded.
        return ModList.get().isLoaded(modId);
    }

    /** "This needs the X mod", for a refusal shown to the player. */
    public Component requiredMessage() {
        return Component.translatable("message.sable_drydock.requires_mod", displayName);
    }
}
