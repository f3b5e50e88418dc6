// Stand-in for the game client: its player, level, open screen, font, language and GUI size.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Options options = new Options();
    public final Font font = new Font();
    public Player player;
    public Level level;
    public Level f_91073_;
    public Screen screen;
    public Screen f_91080_;
    private final LanguageManager languageManager = new LanguageManager();
    /**
     * The GUI size starts fixed at 540 by 328 in this stub, while the game takes it from the
     * window size and GUI scale.
     */
    private int guiWidth = 540;
    private int guiHeight = 328;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public LanguageManager m_91102_() {
        return languageManager;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public void setLevel(Level level) {
        this.level = level;
        this.f_91073_ = level;
    }

    /** Opens the screen (null closes it) and lays it out at the GUI size. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        this.f_91080_ = screen;
        if (screen != null) {
            screen.init(this, guiWidth, guiHeight);
        }
    }

    public void resize(int width, int height) {
        guiWidth = width;
        guiHeight = height;
        if (screen != null) {
            screen.m_6574_(this, width, height);
        }
    }
}
