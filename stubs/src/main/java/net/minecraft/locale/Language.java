// Stand-in for net.minecraft.locale.Language (Minecraft 1.20.1): en_us translations read from every
// assets/<namespace>/lang/en_us.json on the classpath, as the game's resource manager would.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.packs.resources.ResourceManager;

public class Language {
    private static Language instance;
    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    public static synchronized Language m_128107_() {
        if (instance == null) instance = new Language(load());
        return instance;
    }

    private static Map<String, String> load() {
        Map<String, String> entries = new HashMap<>();
        ResourceManager.eachJson("assets", "lang/en_us.json", (namespace, file) -> {
            for (Map.Entry<String, JsonElement> e : file.entrySet()) entries.put(e.getKey(), e.getValue().getAsString());
        });
        return entries;
    }

    public String m_6834_(String key) { return entries.getOrDefault(key, key); }

}
