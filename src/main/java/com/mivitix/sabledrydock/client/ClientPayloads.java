/*
 * Routes each payload the server sends to its client-side handler. Snapshots go first to
 * ViewerRequests, and only those it declines reach the Manager screen. Schematic files always go
 * to SchematicDownloads. The list, result, snapshot and editor payloads are delivered only if a
 * ManagerScreen is the open screen at arrival; otherwise they are dropped.
 */
package com.mivitix.sabledrydock.client;

import com.mivitix.sabledrydock.client.manager.ManagerScreen;
import com.mivitix.sabledrydock.client.manager.SchematicDownloads;
import com.mivitix.sabledrydock.network.EditorResultPayload;
import com.mivitix.sabledrydock.network.EditorStatePayload;
import com.mivitix.sabledrydock.network.ManagerListPayload;
import com.mivitix.sabledrydock.network.ManagerResultPayload;
import com.mivitix.sabledrydock.network.SchematicFilePayload;
import com.mivitix.sabledrydock.network.SnapshotPayload;

import net.minecraft.client.Minecraft;

/**
 * Client receivers for the payloads the server sends.
 */
public final class ClientPayloads {

    private ClientPayloads() {
    }

    public static void onManagerList(ManagerListPayload payload) {
        // The open screen is checked when the payload arrives, so a list that lands after the
        // Manager was closed is discarded rather than queued.
        if (Minecraft.getInstance().screen instanceof ManagerScreen screen) screen.onList(payload);
    }

    public static void onManagerResult(ManagerResultPayload payload) {
        if (Minecraft.getInstance().screen instanceof ManagerScreen screen) screen.onResult(payload);
    }

    public static void onSnapshot(SnapshotPayload payload) {
        // Snapshots answering a viewer request never reach the Manager screen.
        if (ViewerRequests.accept(payload)) return;

        if (Minecraft.getInstance().screen instanceof ManagerScreen screen) screen.onSnapshot(payload);
    }

    public static void onSchematicFile(SchematicFilePayload payload) {
        // Handled whatever screen is open, unlike the Manager-bound payloads.
        SchematicDownloads.accept(payload);
    }

    public static void onEditorState(EditorStatePayload payload) {
        if (Minecraft.getInstance().screen instanceof ManagerScreen screen) screen.onEditorState(payload);
    }

    public static void onEditorResult(EditorResultPayload payload) {
        if (Minecraft.getInstance().screen instanceof ManagerScreen screen) screen.onEditorResult(payload);
    }
}
