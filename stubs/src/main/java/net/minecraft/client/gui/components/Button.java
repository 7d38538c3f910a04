// Stand-in for Minecraft's Button: a labelled widget that runs its OnPress on click, Enter or Space.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.lwjgl.glfw.GLFW;

/**
 * A flat-coloured button that runs its OnPress on a left click, or on Enter, Space or keypad Enter
 * when focused.
 */
public class Button extends AbstractWidget {

    protected static final CreateNarration DEFAULT_NARRATION = Supplier::get;

    protected final OnPress onPress;
    protected final CreateNarration createNarration;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration createNarration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        this.createNarration = createNarration;
    }

    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !visible || !isFocused()) return false;
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_SPACE || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            onPress();
            return true;
        }
        return false;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Plain fills stand in for Minecraft's sprite-based button textures.
        int fill = !active ? 0xFF2A2A2A : isHoveredOrFocused() ? 0xFF6A6A8A : 0xFF505050;
        graphics.fill(getX(), getY(), getX() + width, getY() + height, fill);
        graphics.renderOutline(getX(), getY(), width, height, isHoveredOrFocused() && active ? 0xFFFFFFFF : 0xFF000000);
        Font font = Minecraft.getInstance().font;
        int textWidth = font.width(getMessage());
        int textX = getX() + (width - textWidth) / 2;
        graphics.enableScissor(getX() + 2, getY(), getX() + width - 2, getY() + height);
        // A label too wide for the button is clipped here, where Minecraft scrolls it.
        graphics.drawString(font, getMessage(), textX, getY() + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
        graphics.disableScissor();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, createNarration.createNarrationMessage(() -> getMessage().copy()));
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    @FunctionalInterface
    public interface CreateNarration {
        MutableComponent createNarrationMessage(Supplier<MutableComponent> defaultMessage);
    }
}
