/*
 * Client entry point that wires the mod into NeoForge's client events. It registers the open-list
 * key, and on every client tick it advances ScaleHandshake and turns presses of that key into an
 * opened ManagerScreen. Each render frame starts with PocketClientFrame.beginFrame. Unloading a
 * client level clears the scale handshake, and logging out clears it and forgets the Manager
 * session. The Cleanup Tools integration is set up only when that mod is loaded.
 */
package com.mivitix.sabledrydock.client;

import com.mivitix.sabledrydock.client.compat.CleanupScreenCompat;
import com.mivitix.sabledrydock.client.manager.ManagerScreen;
import com.mivitix.sabledrydock.pocket.client.PocketClientFrame;
import com.mivitix.sabledrydock.pocket.client.ScaleHandshake;
import com.mojang.blaze3d.platform.InputConstants;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

@Mod(value = "sable_drydock", dist = Dist.CLIENT)
public final class SableDrydockClient {

    /**
     * Defaults to K and conflicts only with other in-game keys.
     */
    public static final KeyMapping OPEN_LIST = new KeyMapping(
            "key.sable_drydock.open_list",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_K,
            "key.categories.sable_drydock");

    public SableDrydockClient(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent event) -> event.register(OPEN_LIST));

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            ScaleHandshake.tick();
            // The loop drains every queued press. A press made while a screen is open or there is
            // no player is consumed and discarded, not held for later.
            while (OPEN_LIST.consumeClick()) {
                Minecraft minecraft = Minecraft.getInstance();
                if (minecraft.screen != null || minecraft.player == null) continue;
                // ManagerScreen decides whether opening is allowed right now; a refused press is
                // simply dropped.
                if (!ManagerScreen.mayOpen()) continue;
                minecraft.setScreen(openManager(minecraft));
            }
        });

        NeoForge.EVENT_BUS.addListener((RenderFrameEvent.Pre event) -> PocketClientFrame.beginFrame());

        // A client level going away drops any confirmed scale.
        NeoForge.EVENT_BUS.addListener((LevelEvent.Unload event) -> {
            if (event.getLevel().isClientSide()) {
                ScaleHandshake.clear();
            }
        });

        // Leaving the server forgets the scale and the manager session.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            ScaleHandshake.clear();
            ManagerScreen.forgetSession();
        });

        // Only reached when Sable Cleanup Tools is present, since the compat class refers directly
        // to that mod's screen types.
        if (ModList.get().isLoaded("sablecleanup")) {
            CleanupScreenCompat.init();
        }
    }

    /** Opens on the sub-level under the cursor, if any, else the default page. */
    private static ManagerScreen openManager(Minecraft minecraft) {
        // All four conditions must hold: a level exists, the crosshair is on a block, and Sable
        // reports that block as lying inside a SubLevel.
        if (minecraft.level != null
                && minecraft.hitResult instanceof BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK
                && Sable.HELPER.getContaining(minecraft.level, hit.getBlockPos()) instanceof SubLevel subLevel) {
            // Opens on that sub-level by dimension and id; the first argument is null here,
            // whereas the Cleanup Tools button passes its own screen.
            return new ManagerScreen(
                    null,
                    minecraft.level.dimension().location(),
                    subLevel.getUniqueId());
        }
        // Reached when looking at air, an entity, or a block outside any sub-level.
        return new ManagerScreen(null);
    }
}
