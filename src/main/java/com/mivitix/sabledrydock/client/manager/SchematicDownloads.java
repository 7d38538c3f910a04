package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.SableDrydock;
import com.mivitix.sabledrydock.client.manager.scene.SceneSources;
import com.mivitix.sabledrydock.network.SchematicFilePayload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Collects schematic files sent by the server in parts, writes them to disk and tells the user. */
public final class SchematicDownloads {
    /** Transfers still receiving parts, by transfer id. */
    private static final Map<Integer, ByteArrayOutputStream> PENDING = new HashMap<>();

    private SchematicDownloads() {}

    /** A part came down; once the last one is in, the file is written and the user told where. */
    public static void accept(SchematicFilePayload payload) {
        // Part 0 starts a fresh buffer, replacing any unfinished one under the same id.
        if (payload.part() == 0) {
            PENDING.put(payload.transfer(), new ByteArrayOutputStream());
        }
        // Parts are appended in the order they arrive; parts run from 0 to parts - 1.
        ByteArrayOutputStream bytes = PENDING.get(payload.transfer());
        if (bytes == null) return; // a part of a transfer whose first part never arrived
        bytes.writeBytes(payload.data());
        // Only the last part goes on to write the file.
        if (payload.part() + 1 < payload.parts()) return;
        // Dropped before writing, so a failed write leaves nothing pending.
        PENDING.remove(payload.transfer());

        // Stays null when the write fails, which picks the failure message and the false flag
        // below.
        Path file = null;
        try {
            file = LocalFiles.write(payload.name(), bytes.toByteArray());
        } catch (IOException e) {
            SableDrydock.LOGGER.warn("[sable_drydock] Could not write schematic \"{}\"", payload.name(), e);
        }

        // Shown in the manager screen when it is open, otherwise in chat.
        Component message = file == null
                ? Component.translatable(
                        "gui.sable_drydock.manager.schematic.write_failed",
                        payload.name())
                : payload.skipped() > 0
                        ? Component.translatable(
                                "gui.sable_drydock.manager.schematic.saved_skipped",
                                SceneSources.stripExtension(file),
                                payload.saved(),
                                payload.skipped())
                        : Component.translatable(
                                "gui.sable_drydock.manager.schematic.saved",
                                SceneSources.stripExtension(file),
                                payload.saved());
        // With neither the manager screen open nor a player present, the message is dropped.
        if (Minecraft.getInstance().screen instanceof ManagerScreen manager) manager.onSchematicSaved(message, file != null);
        else if (Minecraft.getInstance().player != null) Minecraft.getInstance().player.displayClientMessage(message, false);
    }
}
