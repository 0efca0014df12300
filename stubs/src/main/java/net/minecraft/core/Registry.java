// Stand-in for net.minecraft.core.Registry (Minecraft 1.20.1): a data-driven registry of keyed holders.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> entries = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> m_123023_() { return key; }

    public Holder.Reference<T> register(ResourceLocation id, T value) {
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.m_135785_(key, id), value);
        // A repeated id silently replaces the earlier holder, where Minecraft's registry throws on
        // a duplicate key.
        entries.put(id, holder);
        return holder;
    }

    public Holder.Reference<T> m_246971_(ResourceKey<T> entry) {
        Holder.Reference<T> holder = entries.get(entry.m_135782_());
        if (holder == null) throw new IllegalStateException("Missing key in " + key + ": " + entry);
        return holder;
    }

    public Holder.Reference<T> holder(ResourceLocation id) { return entries.get(id); }
}
