// Stand-in for the game's GUI drawing: draws no pixels, records each string, tooltip line and button at its screen position.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final int guiWidth;
    private final int guiHeight;
    private final PoseStack pose = new PoseStack();
    private final List<String> frame = new ArrayList<>();

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    /** What was drawn, one line an item, in drawing order. */
    public List<String> frame() {
        return frame;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public PoseStack pose() {
        return pose;
    }

    public PoseStack m_280168_() {
        return pose;
    }

    /** Colored rectangles are not recorded: they carry no text. */
    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        fill(x1, y1, x2, y2, color);
    }

    /**
     * Records text and position only, ignoring color and shadow, and returns nothing, while the
     * game's drawString draws the glyphs and returns an int.
     */
    public void drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        frame.add("text " + pose.screenX(x) + "," + pose.screenY(y) + " \"" + text + "\"");
    }

    public void drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        drawString(font, text.text(), x, y, color, shadow);
    }

    public void m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        drawString(font, text, x, y, color, shadow);
    }

    public void m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        drawString(font, text.getString(), x, y, color, shadow);
    }

    public void m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        drawString(font, text, x, y, color, shadow);
    }

    public void m_280245_(Font font, List<FormattedCharSequence> lines, int x, int y) {
        // The x and y are ignored in this stub, so tooltip lines carry no position, while the game
        // draws the tooltip near that point.
        lines.forEach(line -> frame.add("tooltip \"" + line.text() + "\""));
    }

    public void button(String label, int x, int y, int width, int height, boolean active) {
        frame.add("button " + pose.screenX(x) + "," + pose.screenY(y) + " " + width + "x" + height
                + (active ? " active" : " inactive") + " [" + label + "]");
    }
}
