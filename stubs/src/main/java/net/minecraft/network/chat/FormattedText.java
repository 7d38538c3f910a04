// Stand-in for Minecraft's FormattedText: text made of styled pieces that can be walked in order.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

public interface FormattedText {
    FormattedText EMPTY = new FormattedText() {
        @Override
        public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) { return Optional.empty(); }
    };

    /** Hands each piece with its resolved style; a non-empty result stops the walk. */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    default <T> Optional<T> visit(ContentConsumer<T> consumer) {
        return visit((style, text) -> consumer.accept(text), Style.EMPTY);
    }

    default String getString() {
        StringBuilder sb = new StringBuilder();
        visit((style, text) -> {
            sb.append(text);
            return Optional.empty();
        }, Style.EMPTY);
        return sb.toString();
    }

    static FormattedText of(String text) { return of(text, Style.EMPTY); }

    static FormattedText of(String text, Style style) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
                return consumer.accept(style.applyTo(parent), text);
            }
        };
    }

    static FormattedText composite(List<? extends FormattedText> parts) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
                for (FormattedText part : parts) {
                    Optional<T> r = part.visit(consumer, style);
                    if (r.isPresent()) return r;
                }
                return Optional.empty();
            }
        };
    }

    interface ContentConsumer<T> {
        Optional<T> accept(String text);
    }

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
