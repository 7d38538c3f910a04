/*
 * Lays out a vertical list of items inside a scrolled, scissored viewport; each item is either a
 * section header or a row wrapping a child widget. The internal WidgetGroup owns the child widgets
 * and receives the forwarded render, input, tick and focus calls; this class only positions the
 * children and switches their visibility. A row's visibility comes from walking back to the
 * nearest preceding header and checking the folded set, so rows added before any section are
 * always shown. Both render and mouseClicked call layout first, so child bounds match the current
 * scroll offset before drawing or hit testing.
 */
package com.mivitix.sabledrydock.api.ui;

import com.mivitix.sabledrydock.client.manager.Theme;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A scrolling column of rows, each holding one {@link DrydockWidget}, with collapsible {@linkplain
 * #section(Object, Component) sections}. Section headers fold their rows away; long content
 * scrolls by wheel or a thin drag bar. Rows that are not visible are hidden until they scroll
 * into place.
 */
public final class DrydockRows extends DrydockWidget
{
	/**
	 * Height in pixels of every section header item; it is also the vertical hit area that toggles
	 * a fold.
	 */
	private static final int HEADER = 13;
	/**
	 * Added after every shown item, headers included, in contentHeight, layout, render and the
	 * header hit test, so all four agree on positions.
	 */
	private static final int GAP = 1;
	/**
	 * Reserved at the right edge only while the content is taller than the viewport.
	 */
	private static final int SCROLLBAR = 4;

	/**
	 * Headers carry section and title with a null row; rows carry row with a null section and
	 * title.
	 */
	private record Item(@Nullable Object section, @Nullable Component title,
		@Nullable DrydockWidget row, int height) {}

	private final WidgetGroup group = new WidgetGroup();
	private final List<Item> items = new ArrayList<>();
	/**
	 * Matched by equals and hashCode of the key given to section.
	 */
	private final Set<Object> folded = new HashSet<>();
	/**
	 * Pixels scrolled down from the top of the content, kept within [0, contentHeight - height] by
	 * clamp; a double so fractional wheel deltas accumulate.
	 */
	private double scroll;
	private boolean draggingBar;

	/** Starts a collapsible section keyed by {@code key} (toggled by clicking its header). */
	public DrydockRows section(Object key, Component title)
	{
		items.add(new Item(Objects.requireNonNull(key, "key"), title, null, HEADER));
		return this;
	}

	/** Appends a row of the given {@code height} holding {@code widget}. */
	public DrydockRows row(DrydockWidget widget, int height)
	{
		// Heights below 8 are raised to 8; the widget also joins the group, which then draws it
		// and receives its events.
		items.add(new Item(null, null, group.add(widget), Math.max(8, height)));
		return this;
	}

	public void clear()
	{
		items.clear();
		group.clear();
		// The folded set is left alone, so sections rebuilt with the same keys stay collapsed.
		scroll = 0;
	}

	/** Collapses or expands a section by key. */
	public void setFolded(Object section, boolean folded)
	{
		if (folded) this.folded.add(section);
		else this.folded.remove(section);
	}

	@Override
	void attach(@Nullable DrydockUi ui)
	{
		super.attach(ui);
		// Children are attached through the group so they join the same UI as this widget.
		group.attach(ui);
	}

	/** Whether an item is visible, i.e. it is not a row in a {@linkplain #setFolded folded} section. */
	private boolean shown(int index)
	{
		final Item item = items.get(index);
		// Headers are always shown; a row is hidden only when its nearest preceding header is
		// folded.
		if (item.section() != null) return true;
		// Backward scan, so the cost grows with the index, and contentHeight and layout run it for
		// every item. Example: [A header, r1, B header, r2] with B folded: shown(3) stops at index
		// 2 and returns false, and shown(1) stops at A.
		for (int i = index - 1; i >= 0; i--) {
			final Item before = items.get(i);
			if (before.section() != null) return !folded.contains(before.section());
		}
		return true;
	}

	private int contentHeight()
	{
		int total = 0;
		for (int i = 0; i < items.size(); i++) {
			if (shown(i)) total += items.get(i).height() + GAP;
		}
		return total;
	}

	private void clamp()
	{
		// Example: content 200 and viewport 120 give a range of [0, 80]; content shorter than the
		// viewport gives a max of 0 and pins the list to the top.
		scroll = Math.clamp(scroll, 0, Math.max(0, contentHeight() - height()));
	}

	/** Positions every attached row at its scrolled, clipped place. */
	private void layout()
	{
		clamp();
		final int bar = contentHeight() > height() ? SCROLLBAR : 0;
		int top = y() - (int) scroll;
		for (int i = 0; i < items.size(); i++) {
			final Item item = items.get(i);
			final DrydockWidget row = item.row();
			final boolean shown = shown(i);
			if (row != null) {
				// A row partly inside the viewport stays visible and the scissor in render clips
				// it; rows fully outside, or in a folded section, are made invisible and keep
				// their old bounds.
				final boolean visible = shown && top + item.height() > y() && top < y() + height();
				row.setVisible(visible);
				// 2-pixel inset on each side, plus the scroll bar width when the bar is present.
				if (visible) row.setBounds(x() + 2, top, width() - bar - 4, item.height());
			}
			// Hidden items take no space, so the rows after a folded section move up.
			if (shown) top += item.height() + GAP;
		}
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
	{
		layout();
		final int bar = contentHeight() > height() ? SCROLLBAR : 0;
		final int right = x() + width() - bar;
		graphics.enableScissor(x(), y(), x() + width(), y() + height());
		// Section headers.
		int top = y() - (int) scroll;
		for (int i = 0; i < items.size(); i++) {
			if (!shown(i)) continue;
			final Item item = items.get(i);
			if (item.section() != null) {
				// Headers fully outside the viewport are skipped; the scissor clips partly visible
				// ones.
				if (top + HEADER > y() && top < y() + height()) {
					final boolean folded = this.folded.contains(item.section());
					graphics.fill(x(), top, right, top + 1, 0xFF2B3038);
					Theme.text(graphics, font(), folded ? "▸" : "▾", x() + 4, top + 3, 0xFF636A74);
					Theme.clipped(graphics, font(), Objects.requireNonNull(item.title()),
						x() + 14, top + 3, right - x() - 16, 0xFF636A74);
				}
			}
			top += item.height() + GAP;
		}
		// Rows.
		group.render(graphics, mouseX, mouseY, partialTick);
		graphics.disableScissor();
		// Scroll bar.
		if (bar > 0) {
			final int content = contentHeight();
			// The thumb size is proportional to viewport over content, with a minimum of 16.
			// Example: viewport 100 and content 400 give 25; content 1000 would give 10, raised to
			// 16.
			final int barHeight = Math.max(16, height() * height() / content);
			// The thumb travels height - barHeight as scroll goes from 0 to its max; Math.max(1,
			// ...) prevents a division by zero.
			final int barTop = y()
				+ (int) ((height() - barHeight) * (scroll / Math.max(1, content - height())));
			graphics.fill(right + 1, y(), right + SCROLLBAR - 1, y() + height(), 0xFF181B20);
			graphics.fill(right + 1, barTop, right + SCROLLBAR - 1, barTop + barHeight, 0xFF3B414B);
		}
	}

	@Override
	public void renderOverlay(GuiGraphics graphics, int mouseX, int mouseY)
	{
		group.renderOverlay(graphics, mouseX, mouseY);
	}

	@Override
	public @Nullable Component tooltipAt(double mouseX, double mouseY)
	{
		return contains(mouseX, mouseY) ? group.tooltipAt(mouseX, mouseY) : null;
	}

	@Override
	public boolean isModal()
	{
		return group.isModal();
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button)
	{
		// An open modal child gets every click, even one outside this area.
		if (group.isModal()) return group.mouseClicked(mouseX, mouseY, button);
		if (!contains(mouseX, mouseY)) return false;
		layout();
		// Scroll bar.
		if (button == 0 && contentHeight() > height() && mouseX >= x() + width() - SCROLLBAR - 1) {
			draggingBar = true;
			dragBar(mouseY);
			return true;
		}
		// Children get the click before header folding is tested.
		if (group.mouseClicked(mouseX, mouseY, button)) return true;
		// Section headers (toggle folding).
		int top = y() - (int) scroll;
		for (int i = 0; i < items.size(); i++) {
			if (!shown(i)) continue;
			final Item item = items.get(i);
			if (item.section() != null && mouseY >= top && mouseY < top + HEADER) {
				setFolded(item.section(), !folded.contains(item.section()));
				clamp();
				return true;
			}
			top += item.height() + GAP;
		}
		return true;  // consume clicks over the whole area
	}

	private void dragBar(double mouseY)
	{
		final double range = Math.max(1, height() - 16);
		// The pointer is offset by 8, half the minimum thumb, over a travel of height - 16.
		// Example: height 100, content 400, mouse at y() + 50 gives 42 / 84 * 300 = 150.
		scroll = (mouseY - y() - 8) / range * Math.max(0, contentHeight() - height());
		clamp();
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY)
	{
		if (draggingBar) {
			dragBar(mouseY);
			return true;
		}
		return group.mouseDragged(mouseX, mouseY, button, dragX, dragY);
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button)
	{
		final boolean wasDraggingBar = draggingBar;
		draggingBar = false;
		// A release always ends a bar drag and counts as handled even if no child used it.
		return group.mouseReleased(mouseX, mouseY, button) || wasDraggingBar;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY)
	{
		if (group.isModal()) return group.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
		if (!contains(mouseX, mouseY)) return false;
		// Ctrl+wheel goes to the children first, for example a number field stepping its value;
		// otherwise the wheel scrolls the list.
		if (Screen.hasControlDown() && group.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
		// 18 pixels per wheel unit; up (positive scrollY) moves the content toward the top.
		scroll -= scrollY * 18;
		clamp();
		return true;
	}

	@Override
	public boolean keyPressed(int key, int scanCode, int modifiers)
	{
		return group.keyPressed(key, scanCode, modifiers);
	}

	@Override
	public boolean charTyped(char character, int modifiers)
	{
		return group.charTyped(character, modifiers);
	}

	@Override
	public boolean hasTextFocus()
	{
		return group.hasTextFocus();
	}

	@Override
	public void blur()
	{
		group.blur();
	}

	@Override
	public void tick()
	{
		group.tick();
	}
}
