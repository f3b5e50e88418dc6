// Stand-in for the game's mutable component; translation keys resolve from assets/<modid>/lang/<selected code>.json, else en_us.
package net.minecraft.network.chat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import net.minecraft.client.Minecraft;

public class MutableComponent implements Component {
    private static final Map<String, Map<String, String>> LANG_FILES = new HashMap<>();

    private final String text;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    /** With args the text is a translation key, without it is literal. */
    MutableComponent(String text, Object[] args) {
        this.text = text;
        this.args = args;
    }

    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.literal(text));
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(args == null ? text : translate());
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    private String translate() {
        String selected = Minecraft.getInstance().getLanguageManager().getSelected();
        String pattern = lookup(selected);
        if (pattern == null) {
            pattern = lookup("en_us");
        }
        if (pattern == null) {
            return text;
        }
        Object[] resolved = Arrays.stream(args).map(arg -> arg instanceof Component component ? component.getString() : arg).toArray();
        try {
            return String.format(Locale.ROOT, pattern, resolved);
        } catch (IllegalFormatException badPattern) {
            return pattern;
        }
    }

    /** Keys read as "<kind>.<modid>.<name>", so the namespace names the lang file. */
    private String lookup(String code) {
        // The game merges the lang files of every namespace, so a key resolves from any of them.
        // Here only the file named by the key's second dot-separated part is read, or minecraft's
        // file when the key has no dot.
        String[] parts = text.split("\\.");
        String file = "assets/" + (parts.length > 1 ? parts[1] : "minecraft") + "/lang/" + code + ".json";
        return LANG_FILES.computeIfAbsent(file, MutableComponent::load).get(text);
    }

    private static Map<String, String> load(String file) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(file)) {
            if (in == null) {
                return Map.of();
            }
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() { }.getType());
        } catch (IOException unreadable) {
            return Map.of();
        }
    }
}
