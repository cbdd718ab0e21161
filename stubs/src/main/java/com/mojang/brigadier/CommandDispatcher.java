// Stand-in for Mojang Brigadier's CommandDispatcher (not served here): holds the command tree, parses input against it and runs the matching command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public RootCommandNode<S> getRoot() { return root; }

    /** Parses the whole input (no leading slash) and runs the command it ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        // Brigadier parses every usable child and keeps the best result, and a literal matching
        // the next word takes precedence over argument nodes. Here the first child, in sort order,
        // whose branch reaches a node with a command wins.
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new LinkedHashMap<>();
        CommandNode<S> end = walk(root, reader, source, args);
        if (end == null) {
            throw CommandSyntaxException.simple("Unknown or incomplete command", reader);
        }
        return end.getCommand().run(new CommandContext<>(source, input, args));
    }

    /** Depth-first match of the remaining text; returns the node holding the command, or null. */
    private CommandNode<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args) {
        List<CommandNode<S>> children = new ArrayList<>(node.getChildren());
        children.sort(null);
        for (CommandNode<S> child : children) {
            if (!child.canUse(source)) continue;
            int cursor = reader.getCursor();
            Map<String, Object> saved = new LinkedHashMap<>(args);
            try {
                if (child.parse(reader, args)) {
                    if (!reader.canRead()) {
                        if (child.getCommand() != null) return child;
                    } else if (reader.peek() == ARGUMENT_SEPARATOR_CHAR) {
                        reader.skip();
                        // At a redirect, Brigadier starts a child context and can change the
                        // source, so arguments read before it are not in the context the command
                        // receives. Here every argument shares one map and the source never
                        // changes.
                        CommandNode<S> next = child.getRedirect() != null ? child.getRedirect() : child;
                        CommandNode<S> found = walk(next, reader, source, args);
                        if (found != null) return found;
                    }
                }
            } catch (CommandSyntaxException ignored) {
                // this child does not match; try the next
            }
            reader.setCursor(cursor);
            args.clear();
            args.putAll(saved);
        }
        return null;
    }

    /** Completions for the last (partial) word of the input. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        // Brigadier completes from where the last parsed node ends, so quoted or greedy text
        // containing spaces is handled. Here the partial word simply starts after the last space.
        int lastSpace = input.lastIndexOf(ARGUMENT_SEPARATOR_CHAR);
        String head = lastSpace < 0 ? "" : input.substring(0, lastSpace);
        int start = lastSpace + 1;
        List<CommandNode<S>> nodes = new ArrayList<>();
        Map<String, Object> args = new LinkedHashMap<>();
        if (head.isEmpty()) {
            nodes.add(root);
        } else {
            collect(root, new StringReader(head), source, args, nodes);
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
        List<Suggestion> out = new ArrayList<>();
        CommandContext<S> ctx = new CommandContext<>(source, input, args);
        for (CommandNode<S> n : nodes) {
            for (CommandNode<S> child : n.getChildren()) {
                if (!child.canUse(source)) continue;
                if (child instanceof LiteralCommandNode<S> lit) {
                    // Brigadier compares literals lower-cased, so typing "TP" would still offer
                    // "tp". This check is case-sensitive.
                    if (lit.getLiteral().startsWith(builder.getRemaining())) builder.suggest(lit.getLiteral());
                } else if (child instanceof ArgumentCommandNode<S, ?> arg) {
                    try {
                        SuggestionsBuilder sub = new SuggestionsBuilder(input, start);
                        Suggestions s = arg.getCustomSuggestions() != null
                                ? arg.getCustomSuggestions().getSuggestions(ctx, sub).join()
                                : arg.getType().listSuggestions(ctx, sub).join();
                        out.addAll(s.getList());
                    } catch (CommandSyntaxException ignored) {
                        // no suggestions from this argument
                    }
                }
            }
        }
        out.addAll(0, builder.build().getList());
        return CompletableFuture.completedFuture(new Suggestions(out));
    }

    private void collect(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args, List<CommandNode<S>> out) {
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            int cursor = reader.getCursor();
            try {
                if (child.parse(reader, args)) {
                    if (!reader.canRead()) {
                        out.add(child);
                    } else if (reader.peek() == ARGUMENT_SEPARATOR_CHAR) {
                        reader.skip();
                        collect(child.getRedirect() != null ? child.getRedirect() : child, reader, source, args, out);
                    }
                }
            } catch (CommandSyntaxException ignored) {
                // not this branch
            }
            reader.setCursor(cursor);
        }
    }

    /** One usage line per command path under the node ("a b <c>"). */
    public List<String> getAllUsage(CommandNode<S> node, S source, boolean restricted) {
        List<String> out = new ArrayList<>();
        usage(node, source, restricted, "", out);
        return out;
    }

    private void usage(CommandNode<S> node, S source, boolean restricted, String prefix, List<String> out) {
        if (restricted && !node.canUse(source)) return;
        if (node.getCommand() != null && !prefix.isEmpty()) out.add(prefix);
        for (CommandNode<S> child : node.getChildren()) {
            usage(child, source, restricted, prefix.isEmpty() ? child.getUsageText() : prefix + " " + child.getUsageText(), out);
        }
    }
}
