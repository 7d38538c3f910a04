package com.mivitix.sabledrydock.mixin.client;

import com.mivitix.sabledrydock.client.manager.UiScale;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Scissor rectangles in {@link GuiGraphics} turn GUI pixels into window pixels with the window's GUI
 * scale, but inside the manager the pose is rebased onto {@link UiScale#DRYDOCK} window pixels per
 * GUI pixel. Without this, a clip set while drawing the manager would land at the game's scale and
 * cut its lists and panels in the wrong place.
 */
@Mixin(GuiGraphics.class)
public abstract class GuiGraphicsScissorMixin {
    /**
     * Swaps the window's GUI scale read by the scissor conversion for {@link UiScale#scissorScale},
     * which is the manager's scale while it draws and the game's own scale otherwise.
     */
    @ModifyExpressionValue(
        method = "applyScissor",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/platform/Window;getGuiScale()D")
    )
    private double drydock$scissorScale(final double gameScale) {
        return UiScale.scissorScale(gameScale);
    }
}
