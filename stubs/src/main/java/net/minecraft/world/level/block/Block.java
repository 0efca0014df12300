// Stand-in for net.minecraft.world.level.block.Block (Minecraft 1.20.1): a kind of block with its properties,
// shape, fluid and drops.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour {
    private final ResourceLocation id;
    private final Tool tool;
    private final int tier;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;
    private Item item;

    /** Which tool mines a block fast, and the least pickaxe tier (0 wood .. 4 netherite) that drops it. */
    public enum Tool { NONE, PICKAXE, SHOVEL, AXE }

    public Block(String id, Properties properties, Tool tool, int tier) {
        this(id, properties, tool, tier, Map.of());
    }

    protected Block(String id, Properties properties, Tool tool, int tier, Map<Property<?>, Comparable<?>> defaults) {
        super(properties);
        this.id = new ResourceLocation(id);
        this.tool = tool;
        this.tier = tier;
        this.defaultState = state(defaults);
    }

    public final BlockState m_49966_() { return defaultState; }

    public BlockState state(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> new BlockState(this, v));
    }

    public Properties properties() { return properties; }

    public ResourceLocation id() { return id; }

    public Tool tool() { return tool; }

    public int tier() { return tier; }

    /** The item this block drops and is placed from; air and fluids have none. */
    public Item m_5456_() {
        net.minecraft.world.item.Items.bind();
        return item;
    }

    public void setItem(Item item) { this.item = item; }

    public VoxelShape shape(BlockState state) { return m_49966_().m_60795_() ? Shapes.m_83040_() : Shapes.m_83144_(); }

    public FluidState fluidState(BlockState state) { return Fluids.EMPTY.m_76145_(); }

    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) { return true; }

    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return state.m_60800_(level, pos) >= 0;
    }

    /** Drops what the block yields when broken with the tool: its item, if the tool may harvest it. */
    public static void m_49881_(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity breaker,
                                ItemStack tool) {
        // Vanilla rolls the block's loot table and scatters the stacks with a small random offset,
        // but this stub drops one stack of the block's own item at the block centre.
        if (level.f_46443_ || !level.m_46469_().m_46207_(GameRules.f_46135_)) return;
        Item drop = state.m_60734_().m_5456_();
        if (drop == null || state.m_60834_() && (tool == null || !tool.m_41735_(state))) return;
        level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                new ItemStack(drop)));
    }

    @Override
    public String toString() { return "Block{" + id + "}"; }
}
