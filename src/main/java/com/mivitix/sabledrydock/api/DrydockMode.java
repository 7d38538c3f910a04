/*
 * Describes a pluggable manager mode: its id, title, optional icon and sort order, and its
 * workspace layout and panel width. It also says whether non-managers may use it, how available it
 * is for a group, and how it opens a session in a host. The defaults are no icon, order 0, the
 * FULL workspace, a width of 200 and managers only.
 */
package com.mivitix.sabledrydock.api;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public interface DrydockMode {

    enum Workspace {
        PANEL,

        FULL
    }

    enum Availability {
        HIDDEN,

        SHOWN,

        ACCENT
    }

    ResourceLocation id();

    Component title();

    default @Nullable DrydockIcon icon() {
        return null;
    }

    default int order() {
        return 0;
    }

    default Workspace workspace() {
        return Workspace.FULL;
    }

    default int panelWidth() {
        return 200;
    }

    default boolean allowedForNonManagers() {
        return false;
    }

    Availability availability(DrydockGroupView group);

    DrydockModeSession open(DrydockModeHost host, DrydockGroupView group);
}
