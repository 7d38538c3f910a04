// Stand-in for Minecraft's EndTag: the NBT end marker (type 0).
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {}

    @Override public byte getId() { return TAG_END; }
    @Override public void write(DataOutput output) {}
    @Override public Tag copy() { return this; }
    @Override public String getAsString() { return "END"; }
}
