// Stand-in for Sable's region file "r.<x>.<z>.slvlr": the saved sub-levels of a 32 x 32 square of
// holding chunks, kept as one GZip NBT compound {chunks: [{x, z, sub_levels: [...]}]}.
package dev.ryanhcode.sable.sublevel.storage.region;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

public class SubLevelRegionFile {
    /** Chunks per region side. */
    public static final int SIDE_LENGTH = 32;

    private final Path path;
    private final Long2ObjectLinkedOpenHashMap<ListTag> chunks = new Long2ObjectLinkedOpenHashMap<>();

    /** Opens the region file, reading it when it exists. */
    public SubLevelRegionFile(Path path) throws IOException {
        this.path = path;
        if (Files.isRegularFile(path)) {
            CompoundTag root = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
            ListTag list = root.getList("chunks", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                chunks.put(ChunkPos.asLong(entry.getInt("x"), entry.getInt("z")),
                        entry.getList("sub_levels", Tag.TAG_COMPOUND));
            }
        }
    }

    public static String fileName(int regionX, int regionZ) {
        return "r." + regionX + "." + regionZ + ".slvlr";
    }

    public static int regionCoord(int chunkCoord) {
        return Math.floorDiv(chunkCoord, SIDE_LENGTH);
    }

    /** The saved sub-level tags of a chunk, or null when it holds none. */
    public @Nullable ListTag read(ChunkPos chunk) {
        return chunks.get(chunk.toLong());
    }

    /** Replaces a chunk's entry; an empty or null list drops it. */
    public void put(ChunkPos chunk, @Nullable ListTag subLevels) {
        if (subLevels == null || subLevels.isEmpty()) {
            chunks.remove(chunk.toLong());
        } else {
            chunks.put(chunk.toLong(), subLevels);
        }
    }

    public List<ChunkPos> chunks() {
        List<ChunkPos> out = new ArrayList<>();
        for (long key : chunks.keySet()) {
            out.add(new ChunkPos(key));
        }
        return out;
    }

    /** Writes the file (or deletes it when no chunk holds anything). */
    public void write() throws IOException {
        if (chunks.isEmpty()) {
            Files.deleteIfExists(path);
            return;
        }
        ListTag list = new ListTag();
        for (Map.Entry<Long, ListTag> entry : chunks.long2ObjectEntrySet()) {
            CompoundTag chunk = new CompoundTag();
            chunk.putInt("x", ChunkPos.getX(entry.getKey()));
            chunk.putInt("z", ChunkPos.getZ(entry.getKey()));
            chunk.put("sub_levels", entry.getValue());
            list.add(chunk);
        }
        CompoundTag root = new CompoundTag();
        root.put("chunks", list);
        Files.createDirectories(path.getParent());
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        NbtIo.writeCompressed(root, temp);
        Files.move(temp, path, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
}
