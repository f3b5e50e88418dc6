// Stand-in for the command library's input reader: space-separated words.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String[] words;
    private int next;

    public StringReader(String input) {
        // Works in whole words split on whitespace; brigadier's reader steps through characters
        // with a cursor.
        this.words = input.trim().isEmpty() ? new String[0] : input.trim().split("\\s+");
    }

    public boolean canRead() {
        return next < words.length;
    }

    public String peekWord() {
        return words[next];
    }

    public String readWord() throws CommandSyntaxException {
        if (!canRead()) {
            throw new CommandSyntaxException("Incomplete command");
        }
        return words[next++];
    }

    public int readInt() throws CommandSyntaxException {
        String word = readWord();
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException notNumber) {
            throw new CommandSyntaxException("Expected integer, got '" + word + "'");
        }
    }
}
