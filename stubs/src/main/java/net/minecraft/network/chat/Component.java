// Stand-in for net.minecraft.network.chat.Component (Minecraft 1.20.1): a chat/UI text.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    static MutableComponent m_237115_(String key) { return new MutableComponent(key, new Object[0]); }

    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(key, args); }

    static MutableComponent m_237113_(String text) { return new MutableComponent(null, new Object[]{text}); }
}
