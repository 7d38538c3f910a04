package com.mivitix.sabledrydock.api.ui;

import com.mivitix.sabledrydock.client.manager.FlatButton;
import com.mivitix.sabledrydock.client.manager.Theme;

import java.util.Locale;
import java.util.function.DoubleConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Numeric entry, an editable value with {@code -}/{@code +} steppers, plain or annotated with a
 * {@link #unit(Component)} (eg. {@code blk/s}, {@code °}, {@code kg}). The steppers or the wheel step
 * the value (with {@code Ctrl} fine / {@code Shift} coarse modifiers); the field only accepts
 * number-shaped input and parses the value on commit. All clamping is to {@code [min, max]}.
 */
public final class DrydockNumberField extends DrydockWidget
{
	private static final int STEPPER = 12;
	private final DrydockTextField field;
	private final FlatButton minus;
	private final FlatButton plus;
	private double value;
	private double min = -Double.MAX_VALUE;
	private double max = Double.MAX_VALUE;
	private double step = 1;
	private int decimals = 2;
	private Component unit = Component.empty();
	private boolean steppers = true;
	private DoubleConsumer onChange = value -> {};

	public DrydockNumberField()
	{
		// The filter lets through partial numbers such as "-", "." or "-," so typing can pass
		// through them. Text is parsed only on Enter or blur.
		field = new DrydockTextField(Component.empty()).maxLength(16)
			.filter(text -> text.isEmpty() || text.matches("-?[0-9]*[.,]?[0-9]*"))
			.onEnter(this::commit).onBlur(this::commit);
		minus = new FlatButton(() -> Component.literal("-"), () -> nudge(-1), reason -> {});
		plus = new FlatButton(() -> Component.literal("+"), () -> nudge(1), reason -> {});
		setValue(0);
	}

	public double value()
	{
		return value;
	}

	/** Sets the current value (clamped to the range) without firing {@link #onChange}. */
	public void setValue(double value)
	{
		// Math.clamp throws IllegalArgumentException when min > max, so range(...) must keep min
		// <= max.
		this.value = Math.clamp(value, min, max);
		field.setValue(format(this.value));
	}

	public DrydockNumberField range(double min, double max)
	{
		this.min = min;
		this.max = max;
		// Re-clamps the current value into the new range without firing onChange.
		setValue(value);
		return this;
	}

	public DrydockNumberField step(double step)
	{
		this.step = step;
		return this;
	}

	public DrydockNumberField decimals(int decimals)
	{
		// A negative count is treated as 0, giving whole numbers.
		this.decimals = Math.max(0, decimals);
		setValue(value);
		return this;
	}

	public DrydockNumberField unit(Component unit)
	{
		this.unit = unit;
		return this;
	}

	public DrydockNumberField steppers(boolean steppers)
	{
		this.steppers = steppers;
		return this;
	}

	public DrydockNumberField onChange(DoubleConsumer onChange)
	{
		this.onChange = onChange;
		return this;
	}

	private String format(double number)
	{
		// Locale.ROOT always writes a dot, so the output re-parses. With decimals 2, 3.14159 shows
		// as "3.14", but value keeps full precision.
		return String.format(Locale.ROOT, "%." + decimals + "f", number);
	}

	/** Parses the field's text and re-clamps it; reverts the field on garbage input. */
	private void commit()
	{
		final double parsed;
		// The comma is read as a decimal point, so "1,5" gives 1.5. Empty text or a bare "-" fails
		// to parse and puts back the last good value.
		try { parsed = Double.parseDouble(field.value().replace(',', '.')); }
		catch (NumberFormatException e) { field.setValue(format(value)); return; }
		apply(parsed);
	}

	private void apply(double wanted)
	{
		final double clamped = Math.clamp(wanted, min, max);
		field.setValue(format(clamped));
		// onChange fires only when the clamped value differs. Re-entering the same number, or
		// pushing past a bound already reached, still reformats the text but fires nothing.
		if (clamped != value) {
			value = clamped;
			onChange.accept(clamped);
		}
	}

	/** Steps by {@link #step} &times; (10 with Shift, 0.1 with Ctrl) in direction {@code ±1}. */
	private void nudge(int direction)
	{
		// Shift wins over Ctrl when both are held. With step 0.5, Shift moves 5 and Ctrl moves
		// 0.05.
		final double factor = Screen.hasShiftDown() ? 10 : Screen.hasControlDown() ? 0.1 : 1;
		apply(value + direction * step * factor);
	}

	@Override
	protected void boundsChanged()
	{
		// The 4 px covers the 3 px gap that render leaves before the unit text.
		final int unitWidth = unit.getString().isEmpty() ? 0 : font().width(unit) + 4;
		final int left = x() + (steppers ? STEPPER + 1 : 0);
		final int right = x() + width() - (steppers ? STEPPER + 1 : 0) - unitWidth;
		// The field stays at least 10 px wide even when the steppers and unit fill the row.
		field.setBounds(left, y(), Math.max(10, right - left), height());
		minus.setRectangle(STEPPER, height(), x(), y());
		plus.setRectangle(STEPPER, height(), x() + width() - STEPPER, y());
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
	{
		// Bounds are recomputed every frame because unit or steppers may change after setBounds.
		boundsChanged();
		field.render(graphics, mouseX, mouseY, partialTick);
		if (!unit.getString().isEmpty()) {
			final int unitX = field.x() + field.width() + 3;
			Theme.text(graphics, font(), unit, unitX, y() + (height() - 8) / 2, 0xFF9BA2AC);
		}
		if (steppers) {
			minus.render(graphics, mouseX, mouseY, partialTick);
			plus.render(graphics, mouseX, mouseY, partialTick);
		}
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button)
	{
		if (!contains(mouseX, mouseY)) return false;
		// Recomputed before hit-testing so the stepper rectangles match the current bounds.
		boundsChanged();
		if (button == 0 && steppers && minus.isMouseOver(mouseX, mouseY)) {
			minus.mouseClicked(mouseX, mouseY, button);
			return true;
		}
		if (button == 0 && steppers && plus.isMouseOver(mouseX, mouseY)) {
			plus.mouseClicked(mouseX, mouseY, button);
			return true;
		}
		field.mouseClicked(mouseX, mouseY, button);
		return true;  // consume clicks over the whole row so nothing beneath grabs them
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY)
	{
		return field.mouseDragged(mouseX, mouseY, button, dragX, dragY);  // drag-select within the text
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY)
	{
		if (!contains(mouseX, mouseY) || scrollY == 0) return false;
		// Only the sign of the wheel delta counts, so each event is one step.
		nudge(scrollY > 0 ? 1 : -1);
		return true;
	}

	@Override
	public boolean keyPressed(int key, int scanCode, int modifiers)
	{
		return field.keyPressed(key, scanCode, modifiers);
	}

	@Override
	public boolean charTyped(char character, int modifiers)
	{
		return field.charTyped(character, modifiers);
	}

	@Override
	public boolean hasTextFocus()
	{
		return field.hasTextFocus();
	}

	@Override
	public void blur()
	{
		field.blur();
	}
}
