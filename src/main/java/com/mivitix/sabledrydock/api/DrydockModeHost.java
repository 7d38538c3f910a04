/*
 * Services an open mode gets from its host: its mode and viewer, placing or hiding the view, the
 * screen size, a restricted flag and group refresh.
 */
package com.mivitix.sabledrydock.api;

public interface DrydockModeHost extends DrydockPanelHost {

    DrydockMode mode();

    DrydockViewer viewer();

    void showView(int x, int y, int width, int height);

    void hideView();

    int screenWidth();

    int screenHeight();

    boolean restricted();

    void refreshGroup();
}
