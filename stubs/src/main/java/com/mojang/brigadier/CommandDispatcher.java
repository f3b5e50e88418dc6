// Stand-in for the command library's dispatcher: registered trees, executed against a typed line.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final List<CommandNode<S>> roots = new ArrayList<>();

    /**
     * A repeated name adds a second root that is tried only after the first; brigadier merges
     * same-named literals into one node.
     */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        roots.add(node);
        return node;
    }

    /** Walks the tree word by word; an unknown word, a node the source may not use, missing words or a bad argument throw. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        List<CommandNode<S>> options = roots;
        CommandNode<S> current = null;
        while (reader.canRead()) {
            current = step(options, reader, arguments, source);
            options = current.children;
        }
        if (current == null || current.command == null) {
            throw new CommandSyntaxException(current == null ? "Unknown command" : "Incomplete command");
        }
        return current.command.run(new CommandContext<>(source, arguments));
    }

    private CommandNode<S> step(List<CommandNode<S>> options, StringReader reader, Map<String, Object> arguments, S source)
            throws CommandSyntaxException {
        for (CommandNode<S> node : options) {
            if (node.argument == null && node.requirement.test(source) && node.name.equals(reader.peekWord())) {
                reader.readWord();
                return node;
            }
        }
        // Only the first usable argument child is parsed; brigadier tries every argument child and
        // keeps the best parse.
        for (CommandNode<S> node : options) {
            if (node.argument != null && node.requirement.test(source)) {
                arguments.put(node.name, node.argument.parse(reader));
                return node;
            }
        }
        throw new CommandSyntaxException((options == roots ? "Unknown command: " : "Unknown argument: ") + reader.peekWord());
    }
}
