/*
 * Stand-in for Brigadier's CommandDispatcher: registers literal trees and runs a command line,
 * word by word, through the nodes whose requirement the source meets.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        this.roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        // Splits on spaces only, so an argument is always exactly one word, unlike Brigadier,
        // whose StringReader also allows quoted and greedy arguments.
        String[] words = input.trim().split(" +");
        Map<String, Object> args = new HashMap<>();
        List<ArgumentBuilder<S, ?>> options = this.roots;
        ArgumentBuilder<S, ?> node = null;
        for (String word : words) {
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> child : options) {
                if (!child.requirement.test(source)) continue;
                // A literal overrides an argument sibling matched earlier, and no other path is
                // retried, unlike Brigadier, which tries every matching child and keeps the best
                // parse.
                if (child.type == null ? child.name.equals(word) : next == null) {
                    next = child;
                    if (child.type != null) args.put(child.name, child.type.parse(word));
                    if (child.type == null) break;
                }
            }
            if (next == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            node = next;
            options = next.children;
        }
        if (node == null || node.command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.command.run(new CommandContext<>(source, args));
    }
}
