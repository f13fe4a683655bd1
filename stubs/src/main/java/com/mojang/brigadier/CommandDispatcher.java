// Stand-in for com.mojang.brigadier.CommandDispatcher (literal nodes only): holds only what this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(() -> "Unknown or incomplete command");
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType(() -> "Incorrect argument for command");

    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        // The host dispatcher parses with a string reader and typed arguments; this stub splits on
        // runs of spaces and matches literal children only, so "a  b" walks root, a, b.
        String[] tokens = input.trim().isEmpty() ? new String[0] : input.trim().split(" +");
        CommandNode<S> node = root;
        CommandNode<S> lookup = root;
        for (int i = 0; i < tokens.length; i++) {
            CommandNode<S> child = lookup.getChild(tokens[i]);
            if (child == null || !child.canUse(source)) {
                throw (i == 0 ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT).create();
            }
            node = child;
            lookup = child.getRedirect() != null ? child.getRedirect() : child;
        }
        Command<S> command = node.getCommand();
        if (node == root || command == null) {
            throw UNKNOWN_COMMAND.create();
        }
        return command.run(new CommandContext<>(source, input));
    }
}
