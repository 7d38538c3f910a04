package com.mivitix.sabledrydock.schematic;

import com.mivitix.sabledrydock.SableDrydock;
import com.mivitix.sabledrydock.manage.DrydockWorldData;
import com.mivitix.sabledrydock.manage.SubLevelManager;
import com.mivitix.sabledrydock.mass.MassOverride;
import com.mivitix.sabledrydock.mass.MassOverrides;
import com.mivitix.sabledrydock.mass.MassService;
import com.mivitix.sabledrydock.pocket.scale.ScaleController;
import com.mivitix.sabledrydock.scale.Aspects;
import com.mivitix.sabledrydock.scale.SubLevelScale;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * What a schematic remembers about its sub-levels beyond their blocks: each one's scale,
 * mass and centre of mass, plus which pairs of them don't collide.
 *
 * The section lives under this mod's id. Absent data means unit scale and no mass override;
 * a schematic of plain blocks lists nothing.
 */
public final class SchematicData {

    public static final ResourceLocation ID = SableDrydock.id("scale");

    private static final String SUB_LEVELS = "sub_levels";
    private static final String NO_COLLISION = "no_collision";
    private static final String ORIGIN = "origin";

    /** Sable's key for its extra-data map. */
    public static final String GLOBAL_EXTRA_DATA = "global_extra_data";

    private SchematicData() { }

    /** One saved sub-level as a section sees it: schematic-local id plus position. */
    public record Frame(int schematicId, ServerSubLevel subLevel, BlockPos blocksOrigin) { }

    /** One placed part: its sub-level and its blocks origin. */
    public record Placed(ServerSubLevel subLevel, BlockPos blocksOrigin) { }

    /** What the placer knows of the parts it has re-created. */
    public interface Placement {
        ServerLevel level();
        /** Null when no part was placed for that id. */
        @Nullable ServerSubLevel placed(int schematicId);
        @Nullable BlockPos blocksOrigin(int schematicId);
    }

    /** Writes the section for a saved set into its global_extra_data slot. */
    public static void save(final ServerLevel level, final List<Frame> frames, final CompoundTag globalExtraData) {
        final ListTag subLevelEntries = new ListTag();
        final Map<UUID, Integer> byUuid = new HashMap<>();
        for (final Frame frame : frames) {
            // Every frame is indexed, including those skipped below for carrying no data, so
            // no-collision pairs between plain parts still resolve.
            byUuid.put(frame.subLevel().getUniqueId(), frame.schematicId());

            final CompoundTag entry = new CompoundTag();
            final Vector3d axes = SubLevelScale.targetAxes(frame.subLevel());
            // Unit scale is left out entirely, because an absent scale reads back as unit.
            if (!SubLevelScale.isUnit(axes)) {
                entry.putDouble("scale", Aspects.overall(axes));
                // Per-axis values are written only when the axes are non-uniform. When reading,
                // the presence of "x" alone selects them over the overall factor.
                if (!Aspects.isUniform(axes)) {
                    entry.putDouble("x", axes.x);
                    entry.putDouble("y", axes.y);
                    entry.putDouble("z", axes.z);
                }
            }
            final MassOverride override = MassOverrides.get(frame.subLevel());
            if (override.mass() != null) entry.putDouble("mass", override.mass());
            if (override.centerOfMass() != null) {
                final CompoundTag com = new CompoundTag();
                // The centre of mass is stored relative to the blocks origin. For example, COM
                // (105.5, 70, 99) with origin (100, 64, 100) is stored as (5.5, 6, -1).
                com.putDouble("x", override.centerOfMass().x() - frame.blocksOrigin().getX());
                com.putDouble("y", override.centerOfMass().y() - frame.blocksOrigin().getY());
                com.putDouble("z", override.centerOfMass().z() - frame.blocksOrigin().getZ());
                entry.put("com", com);
            }
            // The id is added after this check, because adding it first would make every entry
            // non-empty.
            if (entry.isEmpty()) continue;
            entry.putInt("id", frame.schematicId());
            subLevelEntries.add(entry);
        }
        // An empty list removes the key, so a tag reused from an earlier save keeps no stale
        // entries.
        putOrRemove(globalExtraData, SUB_LEVELS, subLevelEntries);

        // Pairs whose parts aren't both in the saved set are dropped.
        final ListTag noCollisionEntries = new ListTag();
        final List<List<UUID>> pairs = DrydockWorldData.get(level).noCollisionPairs();
        for (final List<UUID> pair : pairs) {
            // Each pair must hold at least two ids.
            final Integer a = byUuid.get(pair.get(0));
            final Integer b = byUuid.get(pair.get(1));
            if (a == null || b == null) continue;
            final CompoundTag entry = new CompoundTag();
            entry.putInt("a", a);
            entry.putInt("b", b);
            noCollisionEntries.add(entry);
        }
        putOrRemove(globalExtraData, NO_COLLISION, noCollisionEntries);
    }

    private static void putOrRemove(final CompoundTag globalExtraData, final String key, final ListTag list) {
        if (list.isEmpty()) globalExtraData.remove(key);
        else globalExtraData.put(key, list);
    }

    /** The placement in flight on this thread: {@code place} reports each {@link Placed} here,
     *  by schematic id, and {@link #capturing} hands it back. */
    private static final ThreadLocal<Map<Integer, Placed>> CAPTURE = new ThreadLocal<>();

    /**
     * Runs {@code placement} with {@link #CAPTURE} primed for {@code ids}, returning which of
     * them were placed and where.
     */
    public static Map<Integer, Placed> capturing(final Collection<Integer> ids, final Runnable placement) {
        final Map<Integer, Placed> captured = new HashMap<>();
        // Null placeholders mark the ids to collect. place only fills keys already in the map, and
        // unfilled ones are dropped before returning.
        for (final int id : ids) captured.put(id, null);
        CAPTURE.set(captured);
        try {
            placement.run();
            // keep only what was placed
            captured.values().removeIf(Objects::isNull);
            return captured;
        } finally {
            // The map is cleared even when placement throws, so a later placement on this thread
            // never writes into a stale map.
            CAPTURE.remove();
        }
    }

    /** Applies the section to the parts {@code placement} re-created: scale, mass, and the
     *  no-collision pairs between parts. */
    public static void place(final Placement placement, final CompoundTag globalExtraData) {
        // The map is null when placement runs outside capturing, and then only the section is
        // applied.
        final Map<Integer, Placed> captured = CAPTURE.get();
        if (captured != null) {
            for (final Map.Entry<Integer, Placed> entry : captured.entrySet()) {
                final ServerSubLevel subLevel = placement.placed(entry.getKey());
                final BlockPos blocksOrigin = placement.blocksOrigin(entry.getKey());
                if (subLevel != null && blocksOrigin != null) {
                    // setValue during entry iteration is not a structural change, so it is allowed
                    // here.
                    entry.setValue(new Placed(subLevel, blocksOrigin));
                }
            }
        }

        // A missing key yields an empty list, so a schematic with no section applies nothing.
        for (final Tag raw : globalExtraData.getList(SUB_LEVELS, Tag.TAG_COMPOUND)) {
            final CompoundTag entry = (CompoundTag) raw;
            final ServerSubLevel subLevel = placement.placed(entry.getInt("id"));
            if (subLevel == null) continue;

            final Vector3d axes = scaleOf(entry);
            if (axes != null) {
                // Restored axes are clamped into the allowed scale range before being adopted.
                final Vector3d clamped = SubLevelScale.clampToRange(axes);
                ScaleController.adoptRestoredScale(subLevel, Aspects.overall(clamped), Aspects.aspect(clamped));
            }

            restoreMass(placement, entry, subLevel);
        }

        final List<List<ServerSubLevel>> noCollisionPairs = new ArrayList<>();
        for (final Tag raw : globalExtraData.getList(NO_COLLISION, Tag.TAG_COMPOUND)) {
            final CompoundTag entry = (CompoundTag) raw;
            final ServerSubLevel a = placement.placed(entry.getInt("a"));
            final ServerSubLevel b = placement.placed(entry.getInt("b"));
            // Pairs that name the same part twice, or a part that wasn't placed, are dropped.
            if (a != null && b != null && a != b) noCollisionPairs.add(List.of(a, b));
        }
        SubLevelManager.restoreNoCollision(placement.level(), noCollisionPairs, "schematic placement");
    }

    /** The origin schematic id recorded in this mod's section, or null when it carries none. */
    @Nullable
    public static Integer origin(final CompoundTag globalExtraData) {
        // This reads from the whole global_extra_data map, looking inside this mod's section by
        // its id, not from the section itself.
        final CompoundTag data = globalExtraData.getCompound(ID.toString());
        return data.contains(ORIGIN, Tag.TAG_ANY_NUMERIC) ? data.getInt(ORIGIN) : null;
    }

    /**
     * Records {@code origin} in this mod's section of the file's global_extra_data.
     * A null origin removes the field.
     */
    public static void setOrigin(final CompoundTag file, @Nullable final Integer origin) {
        // getCompound hands back a detached empty tag when the key is absent. That is why both
        // levels are put back below.
        final CompoundTag global = file.getCompound(GLOBAL_EXTRA_DATA);
        final CompoundTag data = global.getCompound(ID.toString());
        if (origin == null) {
            data.remove(ORIGIN);
        } else {
            data.putInt(ORIGIN, origin);
        }
        global.put(ID.toString(), data);
        file.put(GLOBAL_EXTRA_DATA, global);
    }

    /** Per part, keyed by its id within the file: the scale axes this section holds for it. */
    public static Map<Integer, Vector3d> scales(final CompoundTag globalExtraData) {
        final Map<Integer, Vector3d> scales = new HashMap<>();
        // Like origin, this takes the whole global_extra_data map, not the section tag.
        for (final Tag raw : globalExtraData.getCompound(ID.toString()).getList(SUB_LEVELS, Tag.TAG_COMPOUND)) {
            final CompoundTag entry = (CompoundTag) raw;
            final Vector3d axes = scaleOf(entry);
            if (axes != null) scales.put(entry.getInt("id"), axes);
        }
        return scales;
    }

    /** The entry's scale axes: per-axis values when present, else the uniform factor.
     *  Null when there is no scale or the axes are invalid. */
    @Nullable
    private static Vector3d scaleOf(final CompoundTag entry) {
        if (!entry.contains("scale", Tag.TAG_ANY_NUMERIC)) return null;
        final double scale = entry.getDouble("scale");
        final Vector3d axes = entry.contains("x", Tag.TAG_ANY_NUMERIC)
                ? new Vector3d(entry.getDouble("x"), entry.getDouble("y"), entry.getDouble("z"))
                : new Vector3d(scale, scale, scale);
        // Axes that fail validation are treated as no scale, so the part stays at unit scale.
        return Aspects.isValid(axes) ? axes : null;
    }

    /**
     * Applies the mass entry to a freshly placed part through the mass service. The
     * centre of mass is re-anchored at the part's blocks origin.
     */
    private static void restoreMass(final Placement placement, final CompoundTag entry, final ServerSubLevel subLevel) {
        final Double mass = entry.contains("mass", Tag.TAG_ANY_NUMERIC) ? entry.getDouble("mass") : null;

        Vector3d centerOfMass = null;
        final BlockPos blocksOrigin = placement.blocksOrigin(entry.getInt("id"));
        // A centre of mass without a known blocks origin cannot be re-anchored, so it is dropped.
        if (entry.contains("com", Tag.TAG_COMPOUND) && blocksOrigin != null) {
            final CompoundTag com = entry.getCompound("com");
            centerOfMass = new Vector3d(
                    com.getDouble("x") + blocksOrigin.getX(),
                    com.getDouble("y") + blocksOrigin.getY(),
                    com.getDouble("z") + blocksOrigin.getZ());
        }
        // When neither value is present, the mass service is not called at all.
        if (mass == null && centerOfMass == null) return;

        final Component refused =
                MassService.set(subLevel, mass, centerOfMass, "schematic placement");
        // Logged rather than thrown: the part exists and the rest of it is restored.
        if (refused != null) {
            SableDrydock.LOGGER.warn("[sable_drydock] Mass of placed sub-level {} not restored: {}",
                    subLevel.getUniqueId(), refused.getString());
        }
    }
}
