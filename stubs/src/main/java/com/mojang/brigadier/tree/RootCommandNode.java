// Stand-in for the host's com.mojang.brigadier.tree.RootCommandNode, not the real class.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import java.util.Map;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super(null, s -> true, null, null); }

    public String getName() { return ""; }

    public String getUsageText() { return ""; }

    public void parse(StringReader reader, Map<String, Object> arguments) {}

    protected boolean isValidInput(String input) { return false; }

    public String toString() { return "<root>"; }
}
