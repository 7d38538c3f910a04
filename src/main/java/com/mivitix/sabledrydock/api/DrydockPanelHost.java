/*
 * What a panel host exposes: its bounds, the group, whether it sits inside the manager, theme and
 * font, plus requests to focus a block, show a tooltip or close.
 */
package com.mivitix.sabledrydock.api;

import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public interface DrydockPanelHost {

    int x();

    int y();

    int width();

    int height();

    DrydockGroupView group();

    boolean inManager();

    DrydockTheme theme();

    Font font();

    void requestFocus(UUID subLevel, BlockPos pos);

    void showTooltip(Component tooltip);

    void close();
}
