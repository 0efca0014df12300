// Stand-in for net.minecraft.world.level.block.state.BlockState (Minecraft 1.20.1): a block with its property values.
// The queries of BlockBehaviour.BlockStateBase and Forge's IForgeBlockState answer from the block.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        super(block, values);
    }

    @Override
    protected BlockState withValues(Map<Property<?>, Comparable<?>> values) { return owner.state(values); }

    public Block m_60734_() { return owner; }

    public boolean m_60713_(Block block) { return owner == block; }

    public boolean m_60795_() { return owner.properties().isAir(); }

    public boolean m_155947_() { return owner.properties().hasBlockEntity(); }

    public boolean m_60834_() { return owner.properties().requiresCorrectToolForDrops(); }

    public float m_60800_(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime(); }

    public FluidState m_60819_() { return owner.fluidState(this); }

    public SoundType m_60827_() { return owner.properties().soundType(); }

    public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) { return m_60827_(); }

    /** The block's outline shape, which ray tests other than COLLIDER use. */
    public VoxelShape shape() { return owner.shape(this); }

    public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.properties().hasCollision() ? owner.shape(this) : net.minecraft.world.phys.shapes.Shapes.m_83040_();
    }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return m_60742_(level, pos, CollisionContext.m_82749_());
    }

    /** A face is sturdy when the collision shape is a full block. */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        // Vanilla tests the block's support shape on the given face alone, but this stub ignores
        // the face and needs the whole collision shape to be one full cube, so a slab's bottom is
        // never sturdy here.
        var boxes = m_60812_(level, pos).m_83299_();
        if (boxes.size() != 1) return false;
        var box = boxes.get(0);
        return box.f_82288_ <= 0 && box.f_82289_ <= 0 && box.f_82290_ <= 0 && box.f_82291_ >= 1 && box.f_82292_ >= 1
                && box.f_82293_ >= 1;
    }

    public boolean m_60710_(LevelReader level, BlockPos pos) { return owner.m_7898_(this, level, pos); }

    public boolean canEntityDestroy(BlockGetter level, BlockPos pos, Entity entity) {
        return owner.canEntityDestroy(this, level, pos, entity);
    }

    public float getExplosionResistance(BlockGetter level, BlockPos pos, net.minecraft.world.level.Explosion explosion) {
        return owner.properties().explosionResistance();
    }

    @Override
    public String toString() { return owner + (values.isEmpty() ? "" : values.toString()); }
}
