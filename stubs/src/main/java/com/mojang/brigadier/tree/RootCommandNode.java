// Stand-in for Mojang Brigadier's RootCommandNode (not served here): the tree's root.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import java.util.Map;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, null, null);
    }

    @Override
    public String getName() { return ""; }

    @Override
    public boolean parse(StringReader reader, Map<String, Object> args) { return true; }

    @Override
    public String getUsageText() { return ""; }
}
