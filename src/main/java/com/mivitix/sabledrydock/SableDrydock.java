/*
 * Mod entry point that wires everything up from its constructor. It registers the server config
 * spec and network payload registration on the mod bus, and command registration on the game bus.
 * It also adds a listener that runs ScalePatches.verify() once the server has started. It then
 * registers the sub-level lifecycle, loading (which needs the mod bus) and group collision
 * handlers, and initialises uploads and schematics. id() builds resource locations in this mod's
 * namespace.
 */
package com.mivitix.sabledrydock;

import com.mivitix.sabledrydock.command.ScaleCommands;
import com.mivitix.sabledrydock.manage.GroupCollision;
import com.mivitix.sabledrydock.manage.SubLevelLifecycle;
import com.mivitix.sabledrydock.manage.SubLevelLoading;
import com.mivitix.sabledrydock.network.DockUploads;
import com.mivitix.sabledrydock.network.ScaleNetwork;
import com.mivitix.sabledrydock.patch.ScalePatches;
import com.mivitix.sabledrydock.schematic.Schematics;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.Logger;

@Mod(SableDrydock.MOD_ID)
public final class SableDrydock {
    public static final String MOD_ID = "sable_drydock";
    public static final Logger LOGGER = LogUtils.getLogger();

    public SableDrydock(IEventBus modEventBus, ModContainer container) {
        // ScaleConfig.SPEC only becomes loaded through this registration; until then every
        // ScaleConfig getter returns the declared defaults.
        container.registerConfig(ModConfig.Type.SERVER, ScaleConfig.SPEC);
        modEventBus.addListener(ScaleNetwork::register);

        NeoForge.EVENT_BUS.addListener(ScaleCommands::register);
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> ScalePatches.verify());

        SubLevelLifecycle.register();
        SubLevelLoading.register(modEventBus);
        GroupCollision.register();

        DockUploads.init();
        Schematics.init();
    }

    /**
     * Example: id("dock") gives sable_drydock:dock.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
