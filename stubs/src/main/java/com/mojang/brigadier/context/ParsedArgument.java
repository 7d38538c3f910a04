// Stand-in for Brigadier's ParsedArgument: an argument's parsed value and where it was typed.
package com.mojang.brigadier.context;

public record ParsedArgument<S, T>(StringRange range, T result) {
    public T getResult() { return result; }
}
