// Stand-in for Mojang Brigadier's CommandNode (not served here): a node of the command tree (literal or argument) with children, command and requirement.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> implements Comparable<CommandNode<S>> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private final Predicate<S> requirement;
    private final CommandNode<S> redirect;

    protected CommandNode(Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) {
        this.command = command;
        this.requirement = requirement == null ? s -> true : requirement;
        this.redirect = redirect;
    }

    public abstract String getName();

    /** Reads this node's text at the reader; true (and the value put in args) when it matches. */
    public abstract boolean parse(StringReader reader, Map<String, Object> args) throws CommandSyntaxException;

    public abstract String getUsageText();

    public Command<S> getCommand() { return command; }

    public Predicate<S> getRequirement() { return requirement; }

    public CommandNode<S> getRedirect() { return redirect; }

    public boolean canUse(S source) { return requirement.test(source); }

    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    public CommandNode<S> getChild(String name) { return children.get(name); }

    /** Adds a child; a child with the same name is merged into the existing one. */
    public void addChild(CommandNode<S> node) {
        // Adding a RootCommandNode as a child is accepted here; Brigadier throws
        // UnsupportedOperationException instead.
        CommandNode<S> existing = children.get(node.getName());
        if (existing != null) {
            if (node.getCommand() != null) existing.command = node.getCommand();
            for (CommandNode<S> c : node.getChildren()) existing.addChild(c);
        } else {
            children.put(node.getName(), node);
        }
    }

    public void removeChild(String name) { children.remove(name); }

    @Override
    public int compareTo(CommandNode<S> o) {
        boolean lit = this instanceof LiteralCommandNode, otherLit = o instanceof LiteralCommandNode;
        return lit == otherLit ? getName().compareTo(o.getName()) : lit ? -1 : 1;
    }
}
