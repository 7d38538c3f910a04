/*
 * Draws a flat button tile whose label, blocker, selection, armed state, tooltip and icon are
 * suppliers read every frame, so the tile follows live state without being rebuilt. Chained
 * setters configure it after construction, and the factories make icon-only or custom-painted
 * tiles with an empty label. A click runs the action unless the blocker yields a reason, which
 * then goes to onBlocked instead. Rendering picks colours in priority order blocked, armed,
 * selected, then style, and draws an icon, a painter glyph or the label, preferring them in that
 * order.
 */
package com.mivitix.sabledrydock.client.manager;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** Flat tile button: outlined, dark fill, one accent on hover. When blocked it stays visible and
 *  explains why in its tooltip. */
public final class FlatButton extends AbstractWidget {

    /** Custom tile content, drawn in the colour of the current state. */
    @FunctionalInterface
    public interface Painter {
        /**
         * x and y are the top-left of an Icon.SIZE square already centred in the tile; color is
         * the state colour to draw in.
         */
        void draw(GuiGraphics graphics, int x, int y, int color);
    }

    /**
     * Style only affects colours when the tile is not blocked, armed or selected.
     */
    public enum Style { NORMAL, ACCENT, DANGER, GHOST }

    private final Supplier<Component> label;
    private final Runnable action;
    private final Consumer<Component> onBlocked;
    private Style style = Style.NORMAL;
    /**
     * The default never returns a reason, so the tile is usable until a blocker is set.
     */
    private Supplier<Component> blocker = () -> null;
    private BooleanSupplier selected = () -> false;
    /** Armed tools are drawn in the warning colours. */
    private BooleanSupplier armed = () -> false;
    @Nullable
    private Supplier<Component> tooltip;
    @Nullable
    private Supplier<Icon> icon;
    @Nullable
    private Painter painter;
    @Nullable
    private Painter leading;

    public FlatButton(Supplier<Component> label, Runnable action, Consumer<Component> onBlocked) {
        // Position and width start at 0 and height at 16; callers place the widget later. The
        // widget message stays empty because narration uses the label or tooltip instead.
        super(0, 0, 0, 16, Component.empty());
        this.label = label;
        this.action = action;
        this.onBlocked = onBlocked;
    }

    /** An icon-only tile. The tooltip becomes the accessibility label. */
    static FlatButton icon(Icon icon, Runnable action, Consumer<Component> onBlocked) {
        // Wraps the fixed icon in a supplier that always returns it.
        return icon(() -> icon, action, onBlocked);
    }

    /** An icon-only tile whose glyph may change from frame to frame. */
    static FlatButton icon(Supplier<Icon> icon, Runnable action, Consumer<Component> onBlocked) {
        // The empty label makes preferredWidth return 14 and leaves narration to the tooltip.
        FlatButton button = new FlatButton(Component::empty, action, onBlocked);
        button.icon = icon;
        return button;
    }

    /** An icon-only tile with a custom-drawn glyph. */
    public static FlatButton painted(Painter painter, Runnable action, Consumer<Component> onBlocked) {
        FlatButton button = new FlatButton(Component::empty, action, onBlocked);
        button.painter = painter;
        return button;
    }

    /** Draw a glyph at the leading edge; the label takes the remaining width. */
    public FlatButton leading(Painter painter) {
        // Only used on the label path; icon and painter tiles return before it is drawn.
        this.leading = painter;
        return this;
    }

    public FlatButton style(Style style) {
        this.style = style;
        return this;
    }

    public FlatButton blocker(Supplier<Component> blocker) {
        this.blocker = blocker;
        return this;
    }

    public FlatButton selected(BooleanSupplier selected) {
        this.selected = selected;
        return this;
    }

    public FlatButton armed(BooleanSupplier armed) {
        this.armed = armed;
        return this;
    }

    public FlatButton tooltip(Supplier<Component> tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    /** Why the button cannot be used right now, or null when it can. */
    @Nullable
    public Component blockedReason() {
        return blocker.get();
    }

    /** Hover help followed by the blocker — both stay visible. */
    @Nullable
    public Component tooltipText() {
        // The blocker and tooltip are each read once here, so both lines come from the same
        // moment.
        Component reason = blocker.get();
        Component tip = tooltip == null ? null : tooltip.get();
        if (reason == null) {
            return tip;
        }
        if (tip == null) {
            return reason;
        }
        // Help text, a line break, then the reason in the warning red; withColor here takes a
        // plain RGB value without alpha.
        return Component.empty().append(tip).append("\n")
                .append(reason.copy().withColor(0xE9A3A3));
    }

    /** The width that fits the label without clipping. */
    public int preferredWidth(Font font) {
        // 14 pixels of padding around the label: a 40-pixel label wants 54.
        return font.width(label.get()) + 14;
    }

    public void onClick(double mouseX, double mouseY) {
        // The blocker is asked again at click time, so a state change since the last frame is
        // respected.
        Component reason = blocker.get();
        if (reason != null) {
            onBlocked.accept(reason);
            return;
        }
        action.run();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Font font = UiFont.get();
        // blocked outranks armed, which outranks selected; style only applies when none of them
        // hold.
        boolean blocked = blocker.get() != null;
        boolean hovered = isHovered();
        boolean isSelected = selected.getAsBoolean();
        boolean isArmed = armed.getAsBoolean();
        int fill;
        int border;
        int text;
        if (blocked) {
            fill = 0xFF181B20;
            border = 0xFF2B3038;
            text = 0xFF636A74;
        } else if (isArmed) {
            fill = 0xFF452A2C;
            border = 0xFFE9A3A3;
            text = 0xFFE9A3A3;
        } else if (isSelected) {
            fill = 0xFF203A36;
            border = 0xFF203A36;
            text = 0xFF8ED4C6;
        } else {
            fill = switch (this.style) {
                // GHOST tiles have fill 0 when not hovered, which skips the box below and leaves
                // them transparent.
                case GHOST -> hovered ? 0xFF282D34 : 0;
                default -> hovered ? 0xFF282D34 : 0xFF202429;
            };
            border = switch (this.style) {
                case DANGER -> hovered ? 0xFFE9A3A3 : 0xFF3B414B;
                case ACCENT -> 0xFF8ED4C6;
                // The border matches the fill, so a hovered GHOST tile shows no separate outline.
                case GHOST -> fill;
                default -> hovered ? 0xFF3B414B : 0xFF2B3038;
            };
            text = switch (this.style) {
                case DANGER -> 0xFFE9A3A3;
                case ACCENT -> 0xFF8ED4C6;
                case GHOST -> hovered ? 0xFFE3E6EA : 0xFF9BA2AC;
                default -> 0xFFE3E6EA;
            };
        }
        // Only a non-hovered GHOST tile reaches 0 here.
        if (fill != 0) {
            Theme.box(graphics, getX(), getY(), width, height, fill, border);
        }
        // An icon wins over a painter and the label; both glyph paths centre an Icon.SIZE square
        // in the tile.
        if (icon != null) {
            icon.get().draw(graphics, getX() + (width - Icon.SIZE) / 2,
                    getY() + (height - Icon.SIZE) / 2, text);
            return;
        }
        if (painter != null) {
            painter.draw(graphics, getX() + (width - Icon.SIZE) / 2,
                    getY() + (height - Icon.SIZE) / 2, text);
            return;
        }
        Component label = this.label.get();
        // Centres an 8-pixel text line vertically in the tile.
        int textY = getY() + (height - 8) / 2;
        int left = getX();
        int available = width;
        if (leading != null) {
            // The glyph sits 3 pixels in from the left edge.
            leading.draw(graphics, left + 3, getY() + (height - Icon.SIZE) / 2, text);
            // Indent the label past the glyph.
            left += 16;
            available -= 16;
        }
        // Text that fits with 2 pixels to spare is centred in the remaining width; otherwise it is
        // clipped with 3-pixel insets. With width 60 and a 50-pixel label, 50 <= 58, so it is
        // centred at left + 30.
        if (font.width(label) <= available - 2) {
            Theme.centered(graphics, font, label, left + available / 2, textY, text);
        } else {
            Theme.clipped(graphics, font, label, left + 3, textY, available - 6, text);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Text tiles narrate their label; icon and painter tiles narrate their tooltip when set,
        // and otherwise the empty label.
        Component title = (icon == null && painter == null) || tooltip == null
                ? this.label.get() : tooltip.get();
        output.add(NarratedElementType.TITLE, title);
    }
}
