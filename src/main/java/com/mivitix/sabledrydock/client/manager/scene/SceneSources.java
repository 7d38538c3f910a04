/*
 * Builds client scenes from two kinds of input: a decoded server snapshot, and compressed NBT
 * files read through a size-checked helper. For a snapshot, each body's block states, block
 * entities and welds are copied into SceneBody and Scene.Weld objects in payload order. The body
 * whose id matches the anchor id is then moved to the front before the list goes to
 * Scene.anchored. The helpers are static and keep no state, so they can be called in any order.
 */
package com.mivitix.sabledrydock.client.manager.scene;

import com.mivitix.sabledrydock.network.SnapshotPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Steps shared by scene sources: the file-size guard, the compressed NBT read, and turning a network
 * snapshot into a scene.
 */
public final class SceneSources {

    private SceneSources() {
    }

    /** Largest file size {@link #read} accepts. */
    public static final long MAX_FILE_BYTES = 16L * 1024 * 1024;

    /** Converts a decoded server snapshot into a scene in the payload's order, anchor first. */
    public static Scene fromSnapshot(SnapshotPayload snapshot, @Nullable UUID anchorId) {
        List<SceneBody> parts = new ArrayList<>();
        for (SnapshotPayload.Body body : snapshot.bodies()) {
            SceneBody part = new SceneBody(body.id(), body.name(), body.sizeX(), body.sizeY(), body.sizeZ(),
                    body.pivot(), body.position(), body.orientation(), body.scale());
            part.setOrigin(body.origin());
            // Each distinct state id in the body's palette is resolved once here, so the per-block
            // loop below only indexes this array.
            BlockState[] states = new BlockState[body.states().length];
            for (int i = 0; i < states.length; i++) {
                states[i] = Block.stateById(body.states()[i]);
            }
            for (int i = 0; i < body.positions().length; i++) {
                int stateIndex = body.indices()[i];
                // An index outside the resolved palette skips just that block instead of throwing,
                // so one bad entry loses one block, not the scene.
                if (stateIndex < 0 || stateIndex >= states.length) {
                    continue;
                }
                // Each position is a single long holding x, y and z; the SnapshotPayload unpack
                // helpers split it apart.
                long packed = body.positions()[i];
                part.put(SnapshotPayload.unpackX(packed), SnapshotPayload.unpackY(packed),
                        SnapshotPayload.unpackZ(packed), states[stateIndex]);
            }
            // entities and entityTags are parallel: the tag at i belongs to the packed position at
            // i, and the loop runs over entities, so entityTags needs at least as many elements.
            for (int i = 0; i < body.entities().length; i++) {
                long packed = body.entities()[i];
                part.putBlockEntity(SnapshotPayload.unpackX(packed), SnapshotPayload.unpackY(packed),
                        SnapshotPayload.unpackZ(packed), body.entityTags().get(i));
            }
            parts.add(part);
        }
        // Move the anchor body to the front.
        for (int index = 1; index < parts.size(); index++) {
            if (parts.get(index).id().equals(anchorId)) {
                parts.addFirst(parts.remove(index));
                break;
            }
        }
        // The note stays null unless the snapshot reports that blocks were left out.
        Component note = snapshot.blocksOmitted()
                ? Component.translatable("gui.sable_drydock.manager.blocks_omitted") : null;
        List<Scene.Weld> welds = new ArrayList<>();
        for (SnapshotPayload.Weld weld : snapshot.welds()) {
            welds.add(new Scene.Weld(weld.a(), weld.b(), weld.anchorA(), weld.anchorB(), weld.joint(),
                    weld.axisA()));
        }
        return Scene.anchored(parts, welds, note);
    }

    public static CompoundTag read(Path path) throws IOException {
        // The on-disk compressed size is checked before decompressing. 16 * 1024 * 1024 is
        // 16,777,216 bytes, and a file of exactly that size passes because the test is strictly
        // greater.
        if (Files.size(path) > MAX_FILE_BYTES) {
            throw new IOException("File is larger than 16 MB");
        }
        // unlimitedHeap sets no cap on the decompressed data, so the size check above is the only
        // bound.
        return NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
    }

    /** A file's display name: its stem, with a trailing .nbt dropped when there is one. */
    public static String stripExtension(Path file) {
        String name = file.getFileName().toString();
        // Only the last path element is used. Example: "ship.nbt" gives "ship", while "ship.NBT"
        // stays as is because the match is case-sensitive.
        return name.endsWith(".nbt") ? name.substring(0, name.length() - 4) : name;
    }
}
