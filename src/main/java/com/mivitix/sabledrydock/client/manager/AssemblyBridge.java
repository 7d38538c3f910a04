/*
 * Adapts the manager screen to the context interface the assembly tool works through, mostly by
 * forwarding each call to the screen's parts, its dock or its view. The screen's view, parts and
 * dock are read on every call rather than cached, so answers follow the screen's current state.
 * Collision changes are the exception: they are sent to the server as a payload and recorded in
 * the manager history so they can be undone and redone.
 */
package com.mivitix.sabledrydock.client.manager;

import com.mivitix.sabledrydock.client.manager.scene.SceneView;
import com.mivitix.sabledrydock.network.AssemblePayload;
import com.mivitix.sabledrydock.network.CollisionPayload;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The {@link AssemblyTool.Context} the assembly stage reads and acts through, backed by
 * the {@link ManagerScreen}'s parts and dock.
 */
final class AssemblyBridge implements AssemblyTool.Context {

    /**
     * The owning screen. Its view, parts and dock fields are read at each call, so the bridge
     * holds no state of its own.
     */
    private final ManagerScreen screen;

    AssemblyBridge(ManagerScreen screen) {
        this.screen = screen;
    }

    @Override
    public SceneView view() {
        return screen.view;
    }

    @Override
    public @Nullable UUID active() {
        return screen.parts.assemblyActive();
    }

    @Override
    public Set<UUID> groupOf(UUID partId) {
        return screen.parts.sceneGroupOf(partId);
    }

    @Override
    public void activate(UUID partId) {
        screen.parts.activatePart(partId);
    }

    @Override
    public String groupTrace(UUID partId) {
        return screen.parts.sceneGroupTrace(partId);
    }

    @Override
    public String name(UUID partId) {
        return screen.parts.partName(partId);
    }

    @Override
    public void unweld(UUID host, @Nullable UUID removed) {
        // Unwelding is done by the dock, but its matching check, unweldBlocker, is answered by the
        // screen's parts.
        screen.dock.unweld(host, removed);
    }

    @Override
    public @Nullable Component unweldBlocker(UUID host, @Nullable UUID removed) {
        return screen.parts.unweldBlocker(host, removed);
    }

    @Override
    public List<UUID> chosen() {
        return screen.parts.chosenWorldParts();
    }

    @Override
    public boolean collides(List<UUID> parts) {
        return screen.parts.anyCollides(parts);
    }

    @Override
    public void setCollision(List<UUID> parts, boolean collides) {
        // With no dock level, nothing is sent and no history entry is pushed, so the call does
        // nothing.
        ResourceLocation dim = screen.dock.dockLevel();
        if (dim != null) {
            // Only the first CollisionPayload.MAX_PARTS ids are kept, and List.copyOf fixes them.
            // Later changes to the caller's list then cannot alter what undo and redo send.
            List<UUID> touched = List.copyOf(parts.subList(0, Math.min(parts.size(), CollisionPayload.MAX_PARTS)));
            PacketDistributor.sendToServer(new CollisionPayload(collides, dim, touched));
            // Undo sends the opposite flag and redo resends the same flag. Both use the dimension
            // and part list captured here.
            ManagerHistory.push(Component.translatable("gui.sable_drydock.manager.history.collision"),
                    () -> PacketDistributor.sendToServer(new CollisionPayload(!collides, dim, touched)),
                    () -> PacketDistributor.sendToServer(new CollisionPayload(collides, dim, touched)));
        }
    }

    @Override
    public List<UUID> apartFrom(UUID part) {
        return screen.parts.apartFrom(part);
    }

    @Override
    public boolean isStaged(UUID bodyId) {
        // A body counts as staged exactly when the dock returns a staged entry for it.
        return screen.dock.stagedOf(bodyId) != null;
    }

    @Override
    public void commit(AssemblePayload.@Nullable Weld weld) {
        screen.dock.commit(weld);
    }

    @Override
    public @Nullable Component commitBlocker() {
        return screen.dock.commitBlocker();
    }

    @Override
    public void removeFromDock(UUID bodyId) {
        screen.dock.removeFromDock(bodyId);
    }

    @Override
    public @Nullable Component removeBlocker(UUID bodyId) {
        return screen.dock.removeBlocker(bodyId);
    }

    @Override
    public void clearDock() {
        screen.dock.clearDock();
    }

    @Override
    public @Nullable Component clearBlocker() {
        return screen.dock.clearBlocker();
    }
}
