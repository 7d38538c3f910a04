// Stand-in for the installed Sable Schematic API's event registry. The installed mod and Drydock's
// bundled copy are the same source, so this stand-in runs on the bundled copy's stand-in: each hook
// is wrapped into the bundled registry, which keeps one hook per id.
package com.photomancy.sableschematicapi.api.blueprint;

import com.mivitix.sabledrydock.thirdparty.schematicapi.api.blueprint.BlueprintPlaceSession;
import com.mivitix.sabledrydock.thirdparty.schematicapi.api.blueprint.BlueprintSaveSession;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public final class SableBlueprintEventRegistry {
    private SableBlueprintEventRegistry() {
    }

    public static void register(SableBlueprintEvent event) {
        com.mivitix.sabledrydock.thirdparty.schematicapi.api.blueprint.SableBlueprintEventRegistry.register(new com.mivitix.sabledrydock.thirdparty.schematicapi.api.blueprint.SableBlueprintEvent() {
            @Override
            public ResourceLocation id() {
                return event.id();
            }

            @Override
            public void onSaveAfterBlocks(BlueprintSaveSession session, CompoundTag data) {
                List<SubLevelSaveFrame> frames = new ArrayList<>();
                session.frames().forEach(f -> frames.add(new SubLevelSaveFrame(f.blueprintId(), f.subLevel(), f.blocksOrigin())));
                event.onSaveAfterBlocks(new com.photomancy.sableschematicapi.api.blueprint.BlueprintSaveSession(
                        session.level(), List.copyOf(frames)), data);
            }

            @Override
            public void onPlaceAfterBlocks(BlueprintPlaceSession session, CompoundTag data) {
                event.onPlaceAfterBlocks(new com.photomancy.sableschematicapi.api.blueprint.BlueprintPlaceSession(
                        session.level(), session.placed(), session.origins()), data);
            }
        });
    }
}
