// Stand-in for Minecraft's NumericTag: a tag holding a number, readable as any numeric type.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    public long getAsLong() { return getAsNumber().longValue(); }
    public int getAsInt() { return getAsNumber().intValue(); }
    public byte getAsByte() { return getAsNumber().byteValue(); }
    public double getAsDouble() { return getAsNumber().doubleValue(); }

    @Override
    public Tag copy() { return this; } // immutable

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericTag t && t.getId() == getId() && t.getAsNumber().equals(getAsNumber());
    }

    /**
     * The type id is mixed into the hash here, while Minecraft's number tags hash their value
     * alone.
     */
    @Override
    public int hashCode() { return getAsNumber().hashCode() * 31 + getId(); }

    @Override
    public String toString() { return getAsString(); }
}
