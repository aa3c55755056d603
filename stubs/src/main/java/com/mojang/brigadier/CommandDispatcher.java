// Stand-in for Brigadier's CommandDispatcher: registers command trees and runs a typed line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Walks the words of input through the tree and runs the command of the node it ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw unknown(input);
                reader.skip();
            }
            CommandNode<S> next = null;
            int start = reader.getCursor();
            String word = reader.readWord();
            for (CommandNode<S> child : node.getChildren()) {
                if (child.isLiteral() && child.getName().equals(word)) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                // The first argument that parses is taken, unlike Brigadier, which weighs every
                // node that parses and keeps the best result.
                for (CommandNode<S> child : node.getChildren()) {
                    if (child.isLiteral()) continue;
                    reader.setCursor(start);
                    try {
                        arguments.put(child.getName(), child.getType().parse(reader));
                        next = child;
                        break;
                    } catch (CommandSyntaxException e) {
                        // try the next argument
                    }
                }
            }
            if (next == null) throw unknown(input);
            node = next;
        }
        if (node == root || node.getCommand() == null) throw unknown(input);
        return node.getCommand().run(new CommandContext<>(arguments));
    }

    private static CommandSyntaxException unknown(String input) {
        // Every failure gets this one message, unlike Brigadier, whose built-in errors tell an
        // unknown command from an incorrect argument.
        return new CommandSyntaxException("Comando desconocido o incompleto: /" + input);
    }
}
