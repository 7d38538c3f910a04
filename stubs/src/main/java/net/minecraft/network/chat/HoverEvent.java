// Stand-in for Minecraft's HoverEvent: what hovering a piece of chat text shows.
package net.minecraft.network.chat;

import java.util.Objects;
import org.jetbrains.annotations.Nullable;

public final class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T getValue(Action<T> wanted) { return action == wanted ? (T) value : null; }

    @Override public boolean equals(Object o) { return o instanceof HoverEvent h && h.action == action && Objects.equals(h.value, value); }
    @Override public int hashCode() { return Objects.hash(action.name, value); }
    @Override public String toString() { return "HoverEvent{" + action.name + "=" + value + "}"; }

    public static final class Action<T> {
        /**
         * Only show_text is defined in this stub; Minecraft's HoverEvent also has show_item and
         * show_entity.
         */
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");

        private final String name;

        private Action(String name) { this.name = name; }

        @Override public String toString() { return name; }
    }
}
