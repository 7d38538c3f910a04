// Stand-in for Brigadier's SuggestionContext: the node whose children complete the text from startPos.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public record SuggestionContext<S>(CommandNode<S> parent, int startPos) {
}
