package com.mivitix.sabledrydock.api;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * One tool the manager can offer for a ship. Tools are registered with {@link DrydockTools#register}.
 */
public interface DrydockTool {
    /**
     * How the tool is offered for a ship.
     */
    enum Availability {
        /**
         * Not offered for this ship.
         */
        HIDDEN,
        /**
         * Offered.
         */
        SHOWN,
        /**
         * Offered and shown with the accent.
         */
        ACCENT
    }

    /**
     * The tool's stable id, the key it is registered and looked up by.
     */
    ResourceLocation id();

    /**
     * The tool's icon.
     */
    DrydockIcon icon();

    /**
     * The tool's display name.
     */
    Component name();

    /**
     * Extra tooltip text for the tool; empty by default.
     */
    default Component tooltip() {
        // Empty by default, meaning the tool adds no tooltip text of its own.
        return Component.empty();
    }

    /**
     * How the tool is offered for this ship.
     */
    Availability availability(DrydockGroupView group);

    /**
     * Builds a fresh panel for this ship.
     *
     * @param host  the handle to the panel's host
     * @param group this ship's current state
     */
    DrydockPanel openPanel(DrydockPanelHost host, DrydockGroupView group);
}
