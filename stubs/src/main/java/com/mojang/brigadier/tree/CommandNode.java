// Stand-in for the command library's tree node: a literal word or a typed argument, its children and its command.
package com.mojang.brigadier.tree;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

public final class CommandNode<S> {
    public final String name;
    public final ArgumentType<?> argument;
    public final Command<S> command;
    public final List<CommandNode<S>> children = new ArrayList<>();

    public CommandNode(String name, ArgumentType<?> argument, Command<S> command) {
        this.name = name;
        this.argument = argument;
        this.command = command;
    }
}
