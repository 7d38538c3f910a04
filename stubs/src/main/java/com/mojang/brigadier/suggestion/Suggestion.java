// Stand-in for Brigadier's Suggestion: replacement text for a span of the input, with an optional tooltip.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;
import org.jetbrains.annotations.Nullable;

public record Suggestion(StringRange range, String text, @Nullable Message tooltip) implements Comparable<Suggestion> {
    public StringRange getRange() { return range; }
    public String getText() { return text; }
    public @Nullable Message getTooltip() { return tooltip; }

    @Override
    public int compareTo(Suggestion o) { return text.compareTo(o.text); }
}
