// Stand-in for net.minecraft.server.packs.resources.ResourceManager (Minecraft 1.20.1): reads the
// resources of the loaded mods from the classpath, where the game would read resource packs.
package net.minecraft.server.packs.resources;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.resources.ResourceLocation;

public class ResourceManager implements ResourceProvider {
    private static final Set<String> NAMESPACES = new LinkedHashSet<>(Set.of("minecraft"));
    private final String root;

    /** A manager over one pack type: "assets" for the client, "data" for the server. */
    public ResourceManager(String root) {
        this.root = root;
    }

    /** The namespaces whose resources the game reads: minecraft's and each loaded mod's. */
    public static synchronized Set<String> namespaces(String root) { return Set.copyOf(NAMESPACES); }

    public static synchronized void addNamespace(String namespace) { NAMESPACES.add(namespace); }

    /** Hands on each root/namespace/path JSON object on the classpath, for every loaded namespace, with its namespace. */
    public static void eachJson(String root, String path, BiConsumer<String, JsonObject> action) {
        // namespaces ignores its root, so "assets" and "data" list the same namespaces; the game
        // lists each pack type's own.
        for (String namespace : namespaces(root)) {
            try {
                Enumeration<URL> files = ResourceManager.class.getClassLoader().getResources(root + "/" + namespace + "/" + path);
                while (files.hasMoreElements()) {
                    try (var reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        action.accept(namespace, JsonParser.parseReader(reader).getAsJsonObject());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + path + " of " + namespace, e);
            }
        }
    }

    @Override
    public InputStream m_215595_(ResourceLocation location) throws IOException {
        String path = root + "/" + location.m_135827_() + "/" + location.m_135815_();
        InputStream in = ResourceManager.class.getClassLoader().getResourceAsStream(path);
        if (in == null) throw new FileNotFoundException(location.toString());
        return in;
    }
}
