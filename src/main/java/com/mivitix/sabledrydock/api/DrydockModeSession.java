/*
 * A mode's open panel; save() does nothing unless overridden.
 */
package com.mivitix.sabledrydock.api;

public interface DrydockModeSession extends DrydockPanel {

    default void save() {
    }
}
