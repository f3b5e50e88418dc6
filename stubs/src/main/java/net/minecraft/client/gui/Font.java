// Stand-in for the game's font: every character is the same width.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /**
     * Every character is 6 units wide in this stub, while the game's font measures each glyph, so
     * widths and wrapping here differ from the game.
     */
    public static final int CHAR_WIDTH = 6;

    public int width(String text) {
        return text.length() * CHAR_WIDTH;
    }

    /** The longest start of the text that fits the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth / CHAR_WIDTH)));
    }

    /** Wraps on spaces; a word wider than a line is cut. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        String line = "";
        for (String word : text.getString().split(" ")) {
            String joined = line.isEmpty() ? word : line + " " + word;
            if (width(joined) <= maxWidth) {
                line = joined;
                continue;
            }
            if (!line.isEmpty()) {
                lines.add(new FormattedCharSequence(line));
            }
            for (line = word; width(line) > maxWidth && maxWidth >= CHAR_WIDTH; line = line.substring(maxWidth / CHAR_WIDTH)) {
                lines.add(new FormattedCharSequence(plainSubstrByWidth(line, maxWidth)));
            }
        }
        if (!line.isEmpty()) {
            lines.add(new FormattedCharSequence(line));
        }
        return lines;
    }

    public String m_92834_(String text, int maxWidth) {
        return plainSubstrByWidth(text, maxWidth);
    }

    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        return split(text, maxWidth);
    }
}
