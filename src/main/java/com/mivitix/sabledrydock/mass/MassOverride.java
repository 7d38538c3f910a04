/*
 * Stores an optional mass and center of mass and converts them to and from NBT, where a null
 * component is written as a missing key. On load each component is validated on its own, so an
 * invalid mass is dropped while a good center of mass is kept.
 */
package com.mivitix.sabledrydock.mass;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The mass and center-of-mass set on one sub-level.
 *
 * <p>A component is null when it is computed from the blocks. Setting one does not set
 * the other.
 */
public record MassOverride(@Nullable Double mass, @Nullable Vector3dc centerOfMass) {
    /**
     * Both components null, so isEmpty is true and the mass comes from the blocks.
     */
    public static final MassOverride NONE = new MassOverride(null, null);

    private static final String MASS_KEY = "mass";
    private static final String COM_KEY = "center_of_mass";

    public boolean isEmpty() {
        return this.mass == null && this.centerOfMass == null;
    }

    public CompoundTag save() {
        final CompoundTag tag = new CompoundTag();

        if (this.mass != null) {
            tag.putDouble(MASS_KEY, this.mass);
        }

        if (this.centerOfMass != null) {
            final CompoundTag com = new CompoundTag();
            com.putDouble("x", this.centerOfMass.x());
            com.putDouble("y", this.centerOfMass.y());
            com.putDouble("z", this.centerOfMass.z());
            tag.put(COM_KEY, com);
        }
        return tag;
    }

    /**
     * Restores an override, dropping an out-of-range mass or a non-finite
     * center of mass.
     */
    public static MassOverride load(final CompoundTag tag) {
        Double mass = null;

        // TAG_ANY_NUMERIC accepts any numeric tag, so an int 5 is read as 5.0.
        if (tag.contains(MASS_KEY, Tag.TAG_ANY_NUMERIC)) {
            final double value = tag.getDouble(MASS_KEY);

            // A mass such as 0.01 is below MIN_MASS (0.05), so it stays null instead of failing
            // the load.
            if (MassService.isValidMass(value)) {
                mass = value;
            }
        }
        Vector3d centerOfMass = null;

        if (tag.contains(COM_KEY, Tag.TAG_COMPOUND)) {
            final CompoundTag com = tag.getCompound(COM_KEY);
            final Vector3d value = new Vector3d(
                com.getDouble("x"),
                com.getDouble("y"),
                com.getDouble("z")
            );

            // A NaN or infinite value on any axis drops the whole vector.
            if (value.isFinite()) {
                centerOfMass = value;
            }
        }
        return new MassOverride(mass, centerOfMass);
    }
}
