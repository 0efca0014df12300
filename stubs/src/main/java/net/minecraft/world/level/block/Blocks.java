// Stand-in for net.minecraft.world.level.block.Blocks (Minecraft 1.20.1): the blocks this host's worlds are
// built from, with vanilla's hardness, blast resistance and tools.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block f_50016_ = new Block("air", Properties.m_284310_().air(), Block.Tool.NONE, 0);
    public static final Block f_50069_ = new Block("stone", Properties.m_284310_().m_60999_().m_60913_(1.5F, 6.0F),
            Block.Tool.PICKAXE, 0);
    public static final Block f_50652_ = new Block("cobblestone", Properties.m_284310_().m_60999_().m_60913_(2.0F, 6.0F),
            Block.Tool.PICKAXE, 0);
    public static final Block f_50493_ = new Block("dirt", Properties.m_284310_().m_60913_(0.5F, 0.5F)
            .m_60918_(SoundType.GRAVEL), Block.Tool.SHOVEL, 0);
    public static final Block f_50705_ = new Block("oak_planks", Properties.m_284310_().m_60913_(2.0F, 3.0F)
            .m_60918_(SoundType.WOOD), Block.Tool.AXE, 0);
    public static final Block f_50080_ = new Block("obsidian", Properties.m_284310_().m_60999_().m_60913_(50.0F, 1200.0F),
            Block.Tool.PICKAXE, 3);
    /**
     * Vanilla's chest is a ChestBlock that opens, faces and pairs into double chests, but here it
     * is a plain Block with only the block-entity flag set.
     */
    public static final Block f_50087_ = new Block("chest", Properties.m_284310_().m_60913_(2.5F, 2.5F)
            .m_60918_(SoundType.WOOD).blockEntity(), Block.Tool.AXE, 0);
    public static final Block f_50155_ = new LadderBlock("ladder", Properties.m_284310_().m_60913_(0.4F, 0.4F)
            .m_60918_(SoundType.LADDER));
    public static final LiquidBlock f_49990_ = new LiquidBlock("water", Fluids.f_76193_,
            Properties.m_284310_().m_60913_(100.0F, 100.0F));
    public static final LiquidBlock f_49991_ = new LiquidBlock("lava", Fluids.f_76195_,
            Properties.m_284310_().m_60913_(100.0F, 100.0F));

    private Blocks() {
    }
}
