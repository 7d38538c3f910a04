/*
 * Adapts the bundled Sable Schematic API to SchematicBackend: save exports the chosen sub-levels
 * and returns the blueprint as compressed NBT bytes, and place reads such bytes back and
 * re-creates the parts. The nested Event adds this mod's section in both directions. On save it
 * converts the session's frames for SchematicData.save, and on place it exposes the session's
 * lookups to SchematicData.place. During place, SchematicData.capturing holds a thread-local map
 * primed with every blueprint id, which SchematicData.place fills as parts are placed. That map
 * becomes the returned result, with each part's origin shifted to its lowest local corner.
 */
package com.mivitix.sabledrydock.schematic;

import com.mivitix.sabledrydock.thirdparty.schematicapi.api.blueprint.BlueprintPlaceSession;
import com.mivitix.sabledrydock.thirdparty.schematicapi.api.blueprint.BlueprintSaveSession;
import com.mivitix.sabledrydock.thirdparty.schematicapi.api.blueprint.SableBlueprintEvent;
import com.mivitix.sabledrydock.thirdparty.schematicapi.api.blueprint.SableBlueprintEventRegistry;
import com.mivitix.sabledrydock.thirdparty.schematicapi.api.blueprint.SubLevelSaveFrame;
import com.mivitix.sabledrydock.thirdparty.schematicapi.blueprint.SableBlueprint;
import com.mivitix.sabledrydock.thirdparty.schematicapi.blueprint.SableBlueprintExporter;
import com.mivitix.sabledrydock.thirdparty.schematicapi.blueprint.SableBlueprintPlacer;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Schematic save/load backed by the Sable Schematic API source this mod bundles.
 *
 * Hooks this mod's {@code scale} extra-data section, which carries per-sub-level scale, mass
 * and no-collision pairs, onto the SableBlueprint event lifecycle's
 * {@code onSaveAfterBlocks} / {@code onPlaceAfterBlocks}, and reaches the rest through
 * {@link SableBlueprintExporter} / {@link SableBlueprintPlacer}.
 */
final class BundledSchematics implements SchematicBackend {

    @Override
    public void register() {
        // Adding the hook here is what lets both SchematicData.save and SchematicData.place see
        // every blueprint saved or placed through the registry.
        SableBlueprintEventRegistry.register(new Event());
    }

    @Override
    public byte @Nullable [] save(
            final ServerLevel level,
            final Vec3 minCorner,
            final Collection<UUID> subLevelIds) throws IOException {
        final SableBlueprint blueprint = SableBlueprintExporter.exportSelected(level, minCorner, subLevelIds);
        // A selection whose ids match no exportable sub-level yields an empty blueprint, and the
        // interface maps that to null rather than to an empty file.
        if (blueprint.subLevels().isEmpty()) {
            return null; // nothing was exported
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.writeCompressed(blueprint.save(), out);
        return out.toByteArray();
    }

    @Override
    public Map<Integer, SchematicBackend.Placed> place(
            final ServerLevel level,
            final byte[] file,
            final Vec3 translation) throws IOException {
        final CompoundTag nbt = NbtIo.readCompressed(
                new ByteArrayInputStream(file), NbtAccounter.create(268435456L));
        final SableBlueprint blueprint;
        try {
            blueprint = SableBlueprint.load(nbt);
        } catch (final RuntimeException e) {
            // Malformed but readable NBT fails inside load with unchecked exceptions, which are
            // rewrapped so callers handle a single checked type.
            throw new IOException("Not a schematic", e);
        }
        // Each part's blueprint id, and the lowest corner of its local bounds.
        final List<Integer> ids = new ArrayList<>();
        final Map<Integer, BlockPos> lowest = new HashMap<>();
        for (final SableBlueprint.SubLevelData data : blueprint.subLevels()) {
            ids.add(data.id());
            final BoundingBox3i bounds = data.localBounds();
            // Local bounds need not start at zero, so the min corner is kept to turn the placer's
            // blocks origin into the position of the part's lowest block.
            lowest.put(data.id(), new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ()));
        }
        // The captured map's values are filled only if SchematicData.place runs on this thread
        // while the placer runs, as Event.onPlaceAfterBlocks does, and ids never reported are
        // dropped.
        Map<Integer, SchematicData.Placed> captured = SchematicData.capturing(
                ids,
                () -> SableBlueprintPlacer.place(level, blueprint, translation));

        // Skip sub-levels that were already removed again.
        Map<Integer, SchematicBackend.Placed> placed = new HashMap<>();
        for (Map.Entry<Integer, SchematicData.Placed> entry : captured.entrySet()) {
            final ServerSubLevel subLevel = entry.getValue().subLevel();
            if (subLevel.isRemoved()) {
                continue;
            }
            // Captured keys come from ids, so lowest holds each of them. For example, blocks
            // origin (100,64,-32) with min corner (2,0,3) gives (102,64,-29).
            final BlockPos localOrigin = lowest.getOrDefault(entry.getKey(), BlockPos.ZERO);
            placed.put(entry.getKey(), new SchematicBackend.Placed(subLevel,
                    entry.getValue().blocksOrigin().offset(localOrigin)));
        }
        return placed;
    }

    @Override
    public String name() {
        // Shown in the log line Schematics.init writes once a backend is chosen.
        return "built-in Sable Schematic API";
    }

    private static final class Event implements SableBlueprintEvent {

        @Override
        public ResourceLocation id() {
            // SchematicData.origin and scales look up this id as a compound inside
            // global_extra_data.
            return SchematicData.ID;
        }

        @Override
        public void onSaveAfterBlocks(final BlueprintSaveSession session, final CompoundTag data) {
            final List<SchematicData.Frame> frames = new ArrayList<>();
            for (final SubLevelSaveFrame frame : session.frames()) {
                // The UUID-to-blueprint-id link lets save keep only no-collision pairs inside the
                // set, and blocksOrigin makes the stored centre of mass relative.
                frames.add(new SchematicData.Frame(frame.blueprintId(), frame.subLevel(), frame.blocksOrigin()));
            }
            SchematicData.save(session.level(), frames, data);
        }

        @Override
        public void onPlaceAfterBlocks(final BlueprintPlaceSession session, final CompoundTag data) {
            // A null from either session lookup makes SchematicData.place skip that id, both for
            // capture and for scale, mass and pair restoration.
            SchematicData.place(new SchematicData.Placement() {
                @Override
                public ServerLevel level() { return session.level(); }

                @Override
                public @Nullable ServerSubLevel placed(final int schematicId) { return session.placedSubLevel(schematicId); }

                @Override
                public @Nullable BlockPos blocksOrigin(final int schematicId) { return session.placedBlockOrigin(schematicId); }
            }, data);
        }
    }
}
