// Stand-in for the game's chat component: literal or translated text.
package net.minecraft.network.chat;

/**
 * Unlike the game's interface, declares no style, contents or siblings.
 */
public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, args);
    }

    static MutableComponent m_237113_(String text) {
        return literal(text);
    }

    static MutableComponent m_237115_(String key) {
        return translatable(key);
    }

    static MutableComponent m_237119_() {
        return literal("");
    }
}
