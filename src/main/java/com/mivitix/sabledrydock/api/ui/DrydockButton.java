/*
 * Adapts a FlatButton to the DrydockWidget layout. The widget owns position, size and enabled
 * state, and copies them onto the wrapped button before each render and each click. Both
 * constructors give the inner button a blocker lambda that reads this wrapper's blocker field on
 * every call. Because of that, blocker() can replace the reason supplier at any time without
 * touching the FlatButton. The remaining builder methods forward to the FlatButton and return this
 * for chaining.
 */
package com.mivitix.sabledrydock.api.ui;

import com.mivitix.sabledrydock.api.DrydockIcon;
import com.mivitix.sabledrydock.client.manager.FlatButton;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * 공개 버튼 — {@link FlatButton}에 위임. 팔레트는 {@link Style}로 지정한다.
 */
public final class DrydockButton extends DrydockWidget {

    /**
     * Each constant maps to the FlatButton.Style constant of the same name in style().
     */
    public enum Style {
        NORMAL,
        ACCENT,
        DANGER,
        GHOST
    }

    private final FlatButton button;
    /** 차단 사유 공급자 — null을 돌려주면 차단 없음. */
    private Supplier<@Nullable Component> blocker = () -> null;

    /** 텍스트 버튼 — 라벨 고정. */
    public DrydockButton(Component label, Runnable action) {
        // A fixed label is wrapped as a supplier that always returns the same component.
        this(() -> label, action);
    }

    /** 텍스트 버튼 — 라벨 공급자(동적 라벨용). */
    public DrydockButton(Supplier<Component> label, Runnable action) {
        // The third argument is a consumer that ignores whatever it receives.
        this.button = new FlatButton(label, action, reason -> {});
        // The lambda reads the field on every call instead of capturing its current value, so a
        // later blocker() call still takes effect.
        this.button.blocker(() -> blocker.get());
    }

    /**
     * 아이콘 그리기 버튼 — 라벨 없는 페인트 버튼.
     */
    public static DrydockButton icon(DrydockIcon icon, Runnable action) {
        return new DrydockButton(action, icon);
    }

    private DrydockButton(Runnable action, DrydockIcon icon) {
        // The icon's draw method is used as the painter in place of a text label. Otherwise it is
        // wired the same way as the text constructor.
        this.button = FlatButton.painted(icon::draw, action, reason -> {});
        this.button.blocker(() -> blocker.get());
    }

    public DrydockButton style(Style style) {
        // The switch is an exhaustive switch expression over the enum, so adding a Style constant
        // without a case stops compilation.
        button.style(switch (style) {
            case NORMAL -> FlatButton.Style.NORMAL;
            case ACCENT -> FlatButton.Style.ACCENT;
            case DANGER -> FlatButton.Style.DANGER;
            case GHOST -> FlatButton.Style.GHOST;
        });
        return this;
    }

    /** 토글형 — 선택 상태를 프레임마다 읽음. */
    public DrydockButton selected(BooleanSupplier selected) {
        button.selected(selected);
        return this;
    }

    /**
     * 무장 표시 상태 공급자.
     */
    public DrydockButton armed(BooleanSupplier armed) {
        button.armed(armed);
        return this;
    }

    /**
     * 차단 공급자 — null을 돌려주면 차단 없음.
     */
    public DrydockButton blocker(Supplier<@Nullable Component> blocker) {
        // Only the field changes; the inner button picks up the new supplier through the lambda
        // set in the constructor.
        this.blocker = blocker;
        return this;
    }

    /** 툴팁 공급자. */
    public DrydockButton tooltip(Supplier<Component> tooltip) {
        button.tooltip(tooltip);
        return this;
    }

    /** 좌측 아이콘. */
    public DrydockButton leading(DrydockIcon icon) {
        button.leading(icon::draw);
        return this;
    }

    public int preferredWidth() {
        return button.preferredWidth(font());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Synced every frame because layout may move or resize the widget. Note that setRectangle
        // takes width and height before x and y.
        button.setRectangle(width(), height(), x(), y());
        // The widget's enabled state is copied onto the inner button's active flag each frame.
        button.active = isEnabled();
        button.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public @Nullable Component tooltipAt(double mouseX, double mouseY) {
        // A tooltip is returned only while the point is inside the widget's bounds.
        return contains(mouseX, mouseY) ? button.tooltipText() : null;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks inside are handled. The rectangle is synced again because a click can
        // arrive after a layout change and before the next render.
        if (button != 0 || !contains(mouseX, mouseY)) return false;
        this.button.setRectangle(width(), height(), x(), y());
        this.button.mouseClicked(mouseX, mouseY, button);
        // Reports the click as handled whatever the inner button did with it.
        return true;
    }
}
