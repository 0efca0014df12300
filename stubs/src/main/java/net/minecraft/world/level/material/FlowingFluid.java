// Stand-in for net.minecraft.world.level.material.FlowingFluid (Minecraft 1.20.1): water or lava, with its
// bucket and the state of each flowing level.
package net.minecraft.world.level.material;

import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public class FlowingFluid extends Fluid {
    private final Supplier<Item> bucket;

    public FlowingFluid(String id, Set<TagKey<Fluid>> tags, Supplier<Item> bucket) {
        super(id, tags);
        this.bucket = bucket;
    }

    public Item bucket() { return bucket.get(); }

    public FluidState flowing(int level) { return new FluidState(this, false, Math.max(1, 8 - level)); }
}
