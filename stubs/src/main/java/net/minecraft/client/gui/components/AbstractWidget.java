// Stand-in for the game's widget: bounds, label and whether it is active.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public boolean f_93623_ = true;
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected final Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void m_264152_(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void m_93674_(int width) {
        this.width = width;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        // Checks the bounds only, while the game's widget also requires being active and visible
        // to count as under the mouse.
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public abstract void onPress();

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.button(message.getString(), x, y, width, height, f_93623_);
    }
}
