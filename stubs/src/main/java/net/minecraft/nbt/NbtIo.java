// Stand-in for Minecraft's NbtIo: binary NBT read/write, GZip-compressed for files.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        // Nothing here closes the GZip or data stream, so in stays open for the caller. Minecraft
        // reads through a try-with-resources stream, which closes in.
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        return read(data, accounter);
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) {
            writeCompressed(tag, out);
        }
    }

    /** Writes a GZip stream onto out and finishes it, leaving out open. */
    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        // Minecraft writes through a try-with-resources stream, which also closes out when done.
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(gzip));
        write(tag, data);
        data.flush();
        gzip.finish();
    }

    /** A named root compound: type byte, empty name, payload. */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag, got type " + type);
        in.readUTF();
        return (CompoundTag) readPayload(in, type, accounter);
    }

    /** Network form: type byte then payload, no name (used by FriendlyByteBuf). */
    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) tag.write(out);
    }

    public static Tag readAnyTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        return type == Tag.TAG_END ? EndTag.INSTANCE : readPayload(in, type, accounter);
    }

    public static Tag readPayload(DataInput in, byte type, NbtAccounter acc) throws IOException {
        switch (type) {
            case Tag.TAG_END: return EndTag.INSTANCE;
            case Tag.TAG_BYTE: acc.accountBytes(9); return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: acc.accountBytes(10); return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: acc.accountBytes(12); return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: acc.accountBytes(16); return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: acc.accountBytes(12); return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: acc.accountBytes(16); return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING: {
                acc.accountBytes(36);
                String s = in.readUTF();
                acc.accountBytes(2L * s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_BYTE_ARRAY: {
                int n = length(in, acc, 1);
                byte[] a = new byte[n];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_INT_ARRAY: {
                int n = length(in, acc, 4);
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                int n = length(in, acc, 8);
                long[] a = new long[n];
                for (int i = 0; i < n; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            case Tag.TAG_LIST: {
                acc.pushDepth();
                try {
                    byte element = in.readByte();
                    int n = length(in, acc, 4);
                    if (element == Tag.TAG_END && n > 0) throw new IOException("Missing type on ListTag");
                    List<Tag> items = new ArrayList<>(Math.min(n, 1024));
                    for (int i = 0; i < n; i++) items.add(readPayload(in, element, acc));
                    return new ListTag(items, element);
                } finally {
                    acc.popDepth();
                }
            }
            case Tag.TAG_COMPOUND: {
                acc.pushDepth();
                try {
                    acc.accountBytes(48);
                    Map<String, Tag> map = new LinkedHashMap<>();
                    byte t;
                    while ((t = in.readByte()) != Tag.TAG_END) {
                        String key = in.readUTF();
                        acc.accountBytes(28 + 2L * key.length());
                        map.put(key, readPayload(in, t, acc));
                    }
                    return new CompoundTag(map);
                } finally {
                    acc.popDepth();
                }
            }
            default:
                throw new IOException("Unknown NBT tag type " + type);
        }
    }

    private static int length(DataInput in, NbtAccounter acc, int unit) throws IOException {
        acc.accountBytes(24);
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative NBT array length " + n);
        acc.accountBytes((long) unit * n);
        return n;
    }
}
