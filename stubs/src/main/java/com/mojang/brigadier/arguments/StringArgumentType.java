// Stand-in for Brigadier's com.mojang.brigadier.arguments.StringArgumentType.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    /** A word is made of 0-9, A-Z, a-z, _, -, . and +; a greedy string is the rest of the input. */
    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String input = reader.getString();
        int start = reader.getCursor();
        int end = start;
        while (end < input.length() && (greedy || String.valueOf(input.charAt(end)).matches("[0-9A-Za-z_.+-]"))) end++;
        // Empty input throws here; Brigadier's word and greedy string return an empty string
        // instead.
        if (end == start) throw new CommandSyntaxException(greedy ? "Expected text" : "Expected a word");
        reader.setCursor(end);
        return input.substring(start, end);
    }
}
