/*
 * Draws a closed face box; a left click fills a Dropdown with one entry per option and opens it
 * below the face. While the menu is open the widget reports itself modal and takes every click and
 * key. Picking an entry stores it as the selection and calls onChange, while setSelected changes
 * the selection without a callback. The open menu is drawn in the overlay pass so it covers
 * widgets drawn later.
 */
package com.mivitix.sabledrydock.api.ui;

import com.mivitix.sabledrydock.client.manager.Dropdown;
import com.mivitix.sabledrydock.client.manager.Theme;
import com.mivitix.sabledrydock.client.manager.UiScale;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * A flat single-select dropdown: the closed face shows the selection (or the placeholder); clicking
 * it opens an overlay menu; picking an option fires {@link #onChange}. Options are any type rendered
 * through {@link #label(Function)}.
 */
public final class DrydockSelect<T> extends DrydockWidget
{
	private final Dropdown menu = new Dropdown(reason -> {});
	private List<T> options = List.of();
	private Function<T, Component> label = option -> Component.literal(String.valueOf(option));
	@Nullable private T selected;
	private Consumer<T> onChange = option -> {};
	private Component placeholder = Component.empty();

	public DrydockSelect<T> options(List<T> options)
	{
		// The list is copied, so later edits to the caller's list have no effect. A selection
		// missing from the new options is dropped without calling onChange.
		this.options = List.copyOf(options);
		if (this.selected != null && !this.options.contains(this.selected)) selected = null;
		return this;
	}

	public DrydockSelect<T> label(Function<T, Component> label)
	{
		this.label = label;
		return this;
	}

	public DrydockSelect<T> placeholder(Component placeholder)
	{
		this.placeholder = placeholder;
		return this;
	}

	public @Nullable T selected()
	{
		return selected;
	}

	public void setSelected(@Nullable T option)
	{
		// Not checked against options and does not call onChange.
		this.selected = option;
	}

	public DrydockSelect<T> onChange(Consumer<T> onChange)
	{
		this.onChange = onChange;
		return this;
	}

	private void open()
	{
		menu.clear();
		// Entries are rebuilt on each open, so they reflect the current options and label
		// function; an entry shows as checked when it equals the selection.
		for (T option : options) menu.item(
			() -> label.apply(option), () -> option.equals(selected),
			() -> null, () -> { selected = option; onChange.accept(option); });
		// Anchored at the bottom-left corner of the face, with the canvas size from UiScale.
		menu.openAt(x(), y() + height(), font(), UiScale.width(), UiScale.height());
	}

	@Override
	public boolean isModal()
	{
		return menu.isOpen();  // block the rest of the screen while the list is open
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
	{
		final boolean hovered = isEnabled() && contains(mouseX, mouseY);
		final boolean open = menu.isOpen();
		final int border = !isEnabled() ? 0xFF2B3038
			: open ? 0xFF8ED4C6 : hovered ? 0xFF3B414B : 0xFF2B3038;
		Theme.box(graphics, x(), y(), width(), height(), hovered ? 0xFF282D34 : 0xFF20242A, border);
		final Component text = selected == null ? placeholder : label.apply(selected);
		// The placeholder uses the same gray as the disabled state.
		final int color = !isEnabled() ? 0xFF636A74 : selected == null ? 0xFF636A74 : 0xFFE3E6EA;
		Theme.clipped(graphics, font(), text, x() + 5, y() + (height() - 8) / 2, width() - 18, color);
		Theme.text(graphics, font(), open ? "▴" : "▾", x() + width() - 11,
			y() + (height() - 8) / 2, isEnabled() ? 0xFF9BA2AC : 0xFF636A74);
	}

	/** The open list, on a later pass (over later-drawn widgets). */
	@Override
	public void renderOverlay(GuiGraphics graphics, int mouseX, int mouseY)
	{
		menu.render(graphics, font(), mouseX, mouseY);
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button)
	{
		if (menu.isOpen()) {
			// While the menu is open, every click goes to it and is consumed, including clicks
			// outside both the menu and the face.
			menu.mouseClicked(mouseX, mouseY);
			return true;
		}
		// An empty options list never opens a menu.
		if (button == 0 && contains(mouseX, mouseY) && !options.isEmpty()) {
			open();
			return true;
		}
		return false;
	}

	@Override
	public boolean keyPressed(int key, int scanCode, int modifiers)
	{
		if (menu.isOpen() && key == GLFW.GLFW_KEY_ESCAPE) {
			menu.close();  // Escape closes the menu, not the screen
			return true;
		}
		// While the menu is open, all other keys are swallowed; when it is closed, keys pass on.
		return menu.isOpen();
	}

	@Override
	public void blur()
	{
		menu.close();  // don't leave the list floating
	}
}
