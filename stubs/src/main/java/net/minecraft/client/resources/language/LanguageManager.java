// Stand-in for the game's language selection.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private String selected = "en_us";

    public String getSelected() {
        return selected;
    }

    public String m_264236_() {
        return selected;
    }

    public void setSelected(String code) {
        selected = code;
    }
}
