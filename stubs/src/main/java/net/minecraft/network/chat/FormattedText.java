// Stand-in for Minecraft's FormattedText: text made of styled pieces that can be walked in order.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    /** Hands each piece with its resolved style; a non-empty result stops the walk. */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder sb = new StringBuilder();
        visit((style, text) -> {
            sb.append(text);
            return Optional.empty();
        }, Style.EMPTY);
        return sb.toString();
    }

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
