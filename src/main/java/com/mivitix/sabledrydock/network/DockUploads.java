package com.mivitix.sabledrydock.network;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Reassembly of {@link DockUploadPayload} parts, per player.
 * <p>
 * Caps: {@link #MAX_FILE_BYTES} per upload, {@link #MAX_PLAYER_BYTES} across a player's open uploads,
 * {@link #MAX_FILES} concurrent uploads, and a per-upload part count. They are enforced as parts arrive,
 * not when they are joined. Upload ids are chosen by the client, so uploads are kept per player.
 */
public final class DockUploads {
    public static final int MAX_FILE_BYTES = 16 * 1024 * 1024;
    private static final int MAX_PLAYER_BYTES = 64 * 1024 * 1024;
    private static final int MAX_FILES = 32;

    private static final class Upload {
        final byte[][] parts;
        int received;
        int bytes;

        Upload(int parts) {
            this.parts = new byte[parts][];
        }

        boolean complete() {
            return received == parts.length;
        }
    }

    private static final Map<UUID, Map<Integer, Upload>> UPLOADS = new HashMap<>();

    private DockUploads() {
    }

    /** Bounds the map by the players online. */
    public static void init() {
        // Removing the entry on logout keeps a player's buffered parts from outliving the session.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> UPLOADS.remove(event.getEntity().getUUID()));
    }

    /** Buffers one part. Malformed and duplicate parts are ignored; a part that would exceed a byte cap
     *  abandons its whole upload. Part 0 or a changed part count starts the upload over. */
    static void accept(UUID player, DockUploadPayload payload) {
        // 16,777,216 / 30,000 gives 559 full parts, plus one for the remainder, so an upload has
        // at most 560 parts.
        var maxParts = MAX_FILE_BYTES / DockUploadPayload.PART_BYTES + 1;
        if (payload.parts() <= 0 || payload.parts() > maxParts || payload.part() < 0 || payload.part() >= payload.parts()) return;
        var uploads = UPLOADS.computeIfAbsent(player, $ -> new HashMap<>());
        var upload = uploads.get(payload.upload());
        if (payload.part() == 0 || upload == null || upload.parts.length != payload.parts()) {
            // Restarting an id that is already held does not count as a new upload, so it passes
            // even at the cap.
            if (uploads.size() >= MAX_FILES && !uploads.containsKey(payload.upload())) return;
            upload = new Upload(payload.parts());
            uploads.put(payload.upload(), upload);
        }
        // Duplicates are dropped here. As a result, received counts distinct parts, and complete()
        // means every slot is filled.
        if (upload.parts[payload.part()] != null) return;
        var playerBytes = 0;
        // The sum includes this upload's own bytes, so both caps are checked against everything
        // already buffered.
        for (var open : uploads.values()) playerBytes += open.bytes;
        if (upload.bytes + payload.data().length > MAX_FILE_BYTES || playerBytes + payload.data().length > MAX_PLAYER_BYTES) {
            // Exceeding either cap discards everything this upload has buffered, not just the
            // incoming part.
            uploads.remove(payload.upload());
            return;
        }
        upload.parts[payload.part()] = payload.data();
        upload.received++;
        upload.bytes += payload.data().length;
    }

    /** Concatenates and clears a complete upload, or returns {@code null} for one that has not arrived. */
    @Nullable
    static byte[] take(UUID player, int id) {
        var uploads = UPLOADS.get(player);
        var upload = uploads == null ? null : uploads.get(id);
        if (upload == null || !upload.complete()) return null;
        uploads.remove(id);
        // bytes is the exact total of the parts, so the stream never has to grow.
        var out = new ByteArrayOutputStream(upload.bytes);
        for (var part : upload.parts) out.writeBytes(part);
        return out.toByteArray();
    }

    /** Drops all of a player's uploads. */
    static void clear(UUID player) {
        UPLOADS.remove(player);
    }
}
