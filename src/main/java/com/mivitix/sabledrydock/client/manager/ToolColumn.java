/*
 * Lays out icon buttons in groups along a panel's right edge, wrapping into up to three columns
 * that grow leftward when the panel is too short. Callers build it with group() and add(), then
 * call width() to get the strip's size, which also fixes the column count. place() then positions
 * the buttons and records separators, and render() paints the background and those separators.
 * Each button captures before() and around() when it is added, so both must be set first.
 */
package com.mivitix.sabledrydock.client.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** A command column: ordered button groups, with thin separator lines between them. */
final class ToolColumn {

	static final int BUTTON = 16;

	/**
	 * STEP is one button plus a one-pixel gap.
	 */
	private static final int STEP = BUTTON + 1, SEPARATOR = 5, PAD = 2;

	private final Consumer<Component> onBlocked;
	private final List<List<FlatButton>> groups = new ArrayList<>();
	private final List<int[]> separators = new ArrayList<>();
	private int left, top, bottom, columns = 1;
	@Nullable private Runnable before;
	private BiFunction<String, Runnable, Runnable> around = (id, run) -> run;

	ToolColumn(Consumer<Component> onBlocked) {
		this.onBlocked = onBlocked;
	}

	/** Runs <before> ahead of every button's own action. */
	void before(@Nullable Runnable before) {
		this.before = before;
	}

	void clear() {
		before = null;
		groups.clear();
		separators.clear();
	}

	ToolColumn group() {
		// Reuses a trailing empty group, so repeated calls never stack empty groups.
		if (groups.isEmpty() || !groups.getLast().isEmpty())
			groups.add(new ArrayList<>());
		return this;
	}

	/** <wrap> receives every button's id and action, returning the action it runs. */
	void around(BiFunction<String, Runnable, Runnable> wrap) {
		around = wrap;
	}

	FlatButton add(Icon icon, String id, Runnable action, Supplier<Component> blocker, BooleanSupplier selected) {
		return add(icon, id,
			() -> Component.translatable(id).withColor(0xE3E6EA)
				.append("\n")
				.append(Component.translatable(id + ".tooltip").withColor(0x9BA2AC)),
			action, blocker, selected);
	}

	FlatButton add(Icon icon, String id, Supplier<Component> tooltip,
						  Runnable action, Supplier<Component> blocker, BooleanSupplier selected) {
		// Read now, so a later before() call leaves buttons already added unchanged.
		Runnable onFirst = before;
		Runnable onThen = around.apply(id, action);
		Runnable run = onFirst == null ? onThen : () -> {
			onFirst.run();
			onThen.run();
		};
		FlatButton button = FlatButton.icon(icon, run, onBlocked)
			.style(FlatButton.Style.GHOST)
			.selected(selected)
			.blocker(blocker)
			.tooltip(tooltip);
		// An add() with no prior group() opens the first group.
		if (groups.isEmpty())
			groups.add(new ArrayList<>());
		groups.getLast().add(button);
		return button;
	}

	int width(int panelTop, int panelBottom) {
		int usable = panelBottom - panelTop - 2 * PAD;
		int slots = 0;
		for (List<FlatButton> group : groups)
			slots += group.size() * STEP + (slots > 0 ? SEPARATOR : 0);
		// Ceiling division, clamped to 1..3: slots 170 and usable 100 give (170 + 99) / 100 = 2
		// columns.
		columns = Math.max(1, Math.min(3, (slots + usable - 1) / Math.max(1, usable)));
		return columns * STEP + 2 * PAD;
	}

	void place(int panelRight, int panelTop, int panelBottom, Consumer<AbstractWidget> add) {
		top = panelTop;
		bottom = panelBottom;
		// Uses the column count from the last width() call.
		left = panelRight - (columns * STEP + 2 * PAD);
		separators.clear();

		int column = 0, x = panelRight - PAD - STEP, y = panelTop + PAD;
		boolean first = true;
		for (List<FlatButton> group : groups) {
			if (group.isEmpty())
				continue;
			int height = group.size() * STEP;
			if (!first) {
				// A group that would overrun the bottom starts the next column instead of getting
				// a separator. In the last column it is drawn past the bottom.
				if (y + SEPARATOR + height > panelBottom - PAD && column + 1 < columns) {
					column++;
					x -= STEP;
					y = panelTop + PAD;
				} else {
					// Stored as x, y and length, for render().
					separators.add(new int[] {x + 2, y + SEPARATOR / 2, BUTTON - 4});
					y += SEPARATOR;
				}
			}
			first = false;
			for (FlatButton button : group) {
				if (y + BUTTON > panelBottom - PAD && column + 1 < columns) {
					column++;
					x -= STEP;
					y = panelTop + PAD;
				}
				button.setRectangle(BUTTON, BUTTON, x, y);
				add.accept(button);
				y += STEP;
			}
		}
	}

	int left() {
		return left;
	}

	boolean contains(double mouseX, double mouseY) {
		// There is no right bound, so every point right of left counts as inside.
		return mouseX >= left && mouseY >= top && mouseY < bottom;
	}

	void render(GuiGraphics graphics, int panelRight) {
		graphics.fill(left, top, panelRight, bottom, 0xFF181B20);
		graphics.fill(left, top, left + 1, bottom, 0xFF2B3038);
		for (int[] line : separators)
			graphics.fill(line[0], line[1], line[0] + line[2], line[1] + 1, 0xFF3B414B);
	}
}
