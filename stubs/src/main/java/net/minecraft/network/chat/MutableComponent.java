// Stand-in for net.minecraft.network.chat.MutableComponent (Minecraft 1.20.1): a translatable or literal text.
package net.minecraft.network.chat;

import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String key;
    private final Object[] args;

    MutableComponent(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String key() { return key; }

    /** Resolves the key through the loaded language and fills %s / %d style arguments. */
    @Override
    public String getString() {
        if (key == null) return String.valueOf(args[0]);
        String format = Language.m_128107_().m_6834_(key);
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            plain[i] = args[i] instanceof Component c ? c.getString() : args[i];
        try {
            // Other conversions format here; vanilla accepts only %s, %n$s and %%.
            return String.format(format, plain);
        } catch (java.util.IllegalFormatException e) {
            return format;
        }
    }

    @Override
    public String toString() { return getString(); }
}
