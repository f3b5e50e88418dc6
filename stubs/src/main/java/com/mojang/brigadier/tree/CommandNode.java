// Stand-in for the command library's tree node: a literal word or a typed argument, its children, its command and who may use it.
package com.mojang.brigadier.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

public final class CommandNode<S> {
    public final String name;
    public final ArgumentType<?> argument;
    public final Command<S> command;
    public final Predicate<S> requirement;
    public final List<CommandNode<S>> children = new ArrayList<>();

    public CommandNode(String name, ArgumentType<?> argument, Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.argument = argument;
        this.command = command;
        this.requirement = requirement;
    }
}
