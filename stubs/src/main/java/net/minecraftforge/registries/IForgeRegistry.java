// Stand-in for net.minecraftforge.registries.IForgeRegistry (Forge 47): a registry of game objects by id.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class IForgeRegistry<T> {
    private final ResourceLocation name;
    private final Map<ResourceLocation, T> entries = new LinkedHashMap<>();

    public IForgeRegistry(ResourceLocation name) {
        this.name = name;
    }

    public void register(ResourceLocation id, T value) {
        if (entries.containsKey(id)) throw new IllegalArgumentException("Duplicate registration " + id + " in " + name);
        entries.put(id, value);
    }

    /**
     * Unknown ids give null, even where Forge gives a registry's default.
     */
    public T getValue(ResourceLocation id) { return entries.get(id); }

    public ResourceLocation getKey(T value) {
        for (Map.Entry<ResourceLocation, T> e : entries.entrySet()) if (e.getValue() == value) return e.getKey();
        return null;
    }

    public boolean containsKey(ResourceLocation id) { return entries.containsKey(id); }

    public Collection<T> getValues() { return entries.values(); }
}
