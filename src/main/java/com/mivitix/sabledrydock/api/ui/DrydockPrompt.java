package com.mivitix.sabledrydock.api.ui;

import com.mivitix.sabledrydock.client.manager.FlatButton;
import com.mivitix.sabledrydock.client.manager.Theme;
import com.mivitix.sabledrydock.client.manager.UiScale;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * A modal dialog for two kinds of prompt: gate an action behind a confirmation, or ask for a short
 * piece of text. It dims the screen and shows a small centered box; while open it owns input (Enter
 * confirms, Escape cancels, clicking outside cancels). Create it, keep it, and {@link #open()} it
 * from a click handler; render it as a widget.
 */
public final class DrydockPrompt extends DrydockWidget
{
	private static final int WIDTH = 220;
	private static final int PAD = 8;
	private final Component title;
	@Nullable private final Component message;
	@Nullable private final DrydockTextField field;
	private final Consumer<String> onConfirm;
	private final FlatButton confirmButton;
	private final FlatButton cancelButton;
	private boolean open;
	private int boxX;
	private int boxY;
	private int boxHeight;

	/**
	 * A null initial means a confirmation with no text field. Any non-null initial, even "", makes
	 * a text prompt.
	 */
	private DrydockPrompt(Component title, @Nullable Component message, @Nullable String initial,
		Component confirmLabel, Consumer<String> onConfirm)
	{
		this.title = title;
		this.message = message;
		this.onConfirm = onConfirm;
		this.field = initial == null ? null
			: new DrydockTextField(Component.empty()).maxLength(64);
		if (field != null) field.setValue(initial);
		this.confirmButton = new FlatButton(() -> confirmLabel, this::confirm, reason -> {})
			.style(FlatButton.Style.ACCENT);
		this.cancelButton = new FlatButton(
			() -> Component.translatable("gui.sable_drydock.toolkit.cancel"), this::cancel, reason -> {});
	}

	/** A yes/no confirmation; {@code onConfirm} runs only if the user confirms. */
	public static DrydockPrompt confirm(Component title, Component message, Component confirmLabel, Runnable onConfirm)
	{
		Objects.requireNonNull(onConfirm, "onConfirm");
		// The confirm kind has no field, so the callback always gets "" and ignores it.
		return new DrydockPrompt(title, message, null, confirmLabel, text -> onConfirm.run());
	}

	/** A single-line text prompt; {@code onConfirm} receives the entered text. */
	public static DrydockPrompt text(Component title, String initial, Consumer<String> onConfirm)
	{
		return new DrydockPrompt(title, null, initial,
			Component.translatable("gui.sable_drydock.toolkit.ok"), onConfirm);
	}

	public void open()
	{
		open = true;
		if (field != null) field.focus();
	}

	public void close()
	{
		open = false;
		if (field != null) field.blur();
	}

	private void confirm()
	{
		// The text is read first, then the prompt closes, then the callback runs. A callback that
		// reopens this prompt therefore stays open.
		final String text = field == null ? "" : field.value();
		close();
		onConfirm.accept(text);
	}

	private void cancel()
	{
		close();
	}

	@Override
	public boolean isModal()
	{
		return open;
	}

	/** Draws nothing until {@link #renderOverlay} (drawn on a later pass, over everything else). */
	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

	@Override
	public void renderOverlay(GuiGraphics graphics, int mouseX, int mouseY)
	{
		if (!open) return;
		// Lay out in the canvas coordinate space so the box stays centered.
		final int screenWidth = UiScale.width();
		final int screenHeight = UiScale.height();
		final List<FormattedCharSequence> lines = message == null
			? List.of() : font().split(message, WIDTH - PAD * 2);
		// Box height worked out for two message lines with a field: 8 + 14 + 2*10 + 24 + 24 = 90.
		// The message wraps at 220 - 16 = 204 px.
		boxHeight = PAD + 14 + lines.size() * 10 + (field != null ? 24 : 0) + 24;
		boxX = (screenWidth - WIDTH) / 2;
		boxY = (screenHeight - boxHeight) / 2;
		graphics.pose().pushPose();
		// Raised in z so the dim layer and box draw over widgets rendered earlier.
		graphics.pose().translate(0, 0, 150);
		graphics.fill(0, 0, screenWidth, screenHeight, 0x90000000);
		Theme.box(graphics, boxX, boxY, WIDTH, boxHeight, 0xFF20242A, 0xFF3B414B);
		Theme.clipped(graphics, font(), title, boxX + PAD, boxY + PAD, WIDTH - PAD * 2, 0xFFE3E6EA);
		int y = boxY + PAD + 14;
		for (FormattedCharSequence line : lines) {
			graphics.drawString(font(), line, boxX + PAD, y, 0xFF9BA2AC, false);
			y += 10;
		}
		if (field != null) {
			field.setBounds(boxX + PAD, y, WIDTH - PAD * 2, 18);
			field.render(graphics, mouseX, mouseY, 0);
			y += 24;
		}
		final int buttonWidth = 60;
		// Both buttons sit 22 px above the box bottom. Confirm is flush right, with cancel 4 px to
		// its left.
		confirmButton.setRectangle(buttonWidth, 14, boxX + WIDTH - PAD - buttonWidth, boxY + boxHeight - 22);
		cancelButton.setRectangle(buttonWidth, 14, boxX + WIDTH - PAD - buttonWidth * 2 - 4, boxY + boxHeight - 22);
		cancelButton.render(graphics, mouseX, mouseY, 0);
		confirmButton.render(graphics, mouseX, mouseY, 0);
		graphics.pose().popPose();
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button)
	{
		if (!open) return false;
		if (button == 0 && confirmButton.isMouseOver(mouseX, mouseY)) confirm();
		else if (button == 0 && cancelButton.isMouseOver(mouseX, mouseY)) cancel();
		else if (field != null && field.contains(mouseX, mouseY)) field.mouseClicked(mouseX, mouseY, button);
		else if (!(mouseX >= boxX && mouseX < boxX + WIDTH && mouseY >= boxY && mouseY < boxY + boxHeight))
			cancel();  // clicking outside the box dismisses it
		// Every click is consumed while open, including clicks inside the box that hit no control.
		return true;  // swallow
	}

	@Override
	public boolean keyPressed(int key, int scanCode, int modifiers)
	{
		if (!open) return false;
		// Enter confirms even when the text is empty.
		if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) confirm();
		else if (key == GLFW.GLFW_KEY_ESCAPE) cancel();
		else if (field != null) field.keyPressed(key, scanCode, modifiers);
		return true;
	}

	@Override
	public boolean charTyped(char character, int modifiers)
	{
		// The field-less confirm kind never consumes typed characters.
		return open && field != null && field.charTyped(character, modifiers);
	}

	@Override
	public boolean hasTextFocus()
	{
		// The whole prompt reports text focus while open, even without a field.
		return open;
	}
}
