// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Comparator;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /**
     * Returns void, unlike Brigadier's register, which returns the built node.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source, input);
        Command<S> command = find(root, 0, context);
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command");
        return command.run(context);
    }

    /** The command of the path that consumes the rest of the input; a matching literal shadows the arguments. */
    private Command<S> find(ArgumentBuilder<S, ?> node, int start, CommandContext<S> context) {
        String input = context.getInput();
        if (start == input.length()) return node.getCommand();
        if (node != root) {
            if (input.charAt(start) != ' ') return null;
            start++;
        }
        for (ArgumentBuilder<S, ?> child : node.getArguments().stream()
                .sorted(Comparator.comparing(child -> child instanceof RequiredArgumentBuilder)).toList()) {
            // All branches write into one context, so a failed branch's arguments remain;
            // Brigadier copies the context per child.
            int end = child.parse(start, context);
            if (end >= 0 && child instanceof LiteralArgumentBuilder) return find(child, end, context);
            Command<S> command = end < 0 ? null : find(child, end, context);
            if (command != null) return command;
        }
        return null;
    }
}
