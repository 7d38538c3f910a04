package com.mivitix.sabledrydock.compat.photomancy;

import com.mivitix.sabledrydock.schematic.SchematicBackend;
import com.mivitix.sabledrydock.schematic.SchematicData;
import com.photomancy.sableschematicapi.api.blueprint.BlueprintPlaceSession;
import com.photomancy.sableschematicapi.api.blueprint.BlueprintSaveSession;
import com.photomancy.sableschematicapi.api.blueprint.SableBlueprintEvent;
import com.photomancy.sableschematicapi.api.blueprint.SableBlueprintEventRegistry;
import com.photomancy.sableschematicapi.api.blueprint.SubLevelSaveFrame;
import com.photomancy.sableschematicapi.blueprint.SableBlueprint;
import com.photomancy.sableschematicapi.blueprint.SableBlueprintExporter;
import com.photomancy.sableschematicapi.blueprint.SableBlueprintPlacer;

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
 * Schematic save/load through the installed Sable Schematic API mod ({@code sable_schematic_api}),
 * used instead of the bundled copy when it links. Same job as the bundled backend: this mod's
 * {@link SchematicData} section rides on the blueprint event lifecycle.
 *
 * <p>Loading this class links the installed API; {@code Schematics.init} catches the
 * {@link LinkageError} when its classes differ and keeps the bundled copy.</p>
 */
public final class PhotomancySchematics implements SchematicBackend {

    /** Hooks the section onto the installed API's events. */
    @Override
    public void register() {
        SableBlueprintEventRegistry.register(new Event());
    }

    /** The chosen sub-levels as compressed NBT, or null when none of them exported. */
    @Override
    public byte @Nullable [] save(final ServerLevel level, final Vec3 minCorner, final Collection<UUID> subLevelIds)
            throws IOException {
        final SableBlueprint blueprint = SableBlueprintExporter.exportSelected(level, minCorner, subLevelIds);
        if (blueprint.subLevels().isEmpty()) {
            return null;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.writeCompressed(blueprint.save(), out);
        return out.toByteArray();
    }

    /** Places a file's parts as new sub-levels; each keyed by its blueprint id. */
    @Override
    public Map<Integer, SchematicBackend.Placed> place(final ServerLevel level, final byte[] file,
            final Vec3 translation) throws IOException {
        // Same 256 MiB read limit as the bundled backend.
        final CompoundTag nbt = NbtIo.readCompressed(new ByteArrayInputStream(file), NbtAccounter.create(268435456L));
        final SableBlueprint blueprint;
        try {
            blueprint = SableBlueprint.load(nbt);
        } catch (final RuntimeException e) {
            throw new IOException("Not a schematic", e);
        }
        final List<Integer> ids = new ArrayList<>();
        // Placed wants the lowest local block, the placer reports the blocks origin.
        final Map<Integer, BlockPos> lowest = new HashMap<>();
        for (final SableBlueprint.SubLevelData data : blueprint.subLevels()) {
            ids.add(data.id());
            final BoundingBox3i bounds = data.localBounds();
            lowest.put(data.id(), new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ()));
        }
        final Map<Integer, SchematicData.Placed> captured = SchematicData.capturing(
                ids, () -> SableBlueprintPlacer.place(level, blueprint, translation));
        final Map<Integer, SchematicBackend.Placed> placed = new HashMap<>();
        captured.forEach((id, part) -> {
            // A part removed again during the same placement is left out.
            if (!part.subLevel().isRemoved()) {
                placed.put(id, new SchematicBackend.Placed(part.subLevel(),
                        part.blocksOrigin().offset(lowest.getOrDefault(id, BlockPos.ZERO))));
            }
        });
        return placed;
    }

    /** How the log names this backend. */
    @Override
    public String name() {
        return "installed Sable Schematic API";
    }

    private static final class Event implements SableBlueprintEvent {

        @Override
        public ResourceLocation id() {
            return SchematicData.ID;
        }

        @Override
        public void onSaveAfterBlocks(final BlueprintSaveSession session, final CompoundTag data) {
            final List<SchematicData.Frame> frames = new ArrayList<>();
            for (final SubLevelSaveFrame frame : session.frames()) {
                frames.add(new SchematicData.Frame(frame.blueprintId(), frame.subLevel(), frame.blocksOrigin()));
            }
            SchematicData.save(session.level(), frames, data);
        }

        @Override
        public void onPlaceAfterBlocks(final BlueprintPlaceSession session, final CompoundTag data) {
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
