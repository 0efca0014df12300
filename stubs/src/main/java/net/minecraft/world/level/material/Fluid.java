// Stand-in for net.minecraft.world.level.material.Fluid (Minecraft 1.20.1): a kind of fluid.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Fluid {
    private final ResourceLocation id;
    private final Set<TagKey<Fluid>> tags;
    private final FluidState source;

    public Fluid(String id, Set<TagKey<Fluid>> tags) {
        this.id = new ResourceLocation(id);
        this.tags = tags;
        this.source = new FluidState(this, true, 8);
    }

    public ResourceLocation id() { return id; }

    public boolean is(TagKey<Fluid> tag) { return tags.contains(tag); }

    /** The source state of this fluid. */
    public FluidState m_76145_() { return source; }

    @Override
    public String toString() { return id.toString(); }
}
