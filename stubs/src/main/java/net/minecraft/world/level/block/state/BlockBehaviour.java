// Stand-in for net.minecraft.world.level.block.state.BlockBehaviour (Minecraft 1.20.1): a block's fixed properties.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.SoundType;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** Stand-in for BlockBehaviour.Properties: the traits the host's blocks are built from. */
    public static class Properties {
        float destroyTime;
        float explosionResistance;
        boolean requiresCorrectToolForDrops;
        boolean hasCollision = true;
        boolean air;
        boolean hasBlockEntity;
        SoundType soundType = SoundType.STONE;

        public static Properties m_284310_() { return new Properties(); }

        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        public Properties m_60999_() {
            requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties m_60910_() {
            hasCollision = false;
            return this;
        }

        public Properties m_60918_(SoundType sound) {
            soundType = sound;
            return this;
        }

        /**
         * Vanilla's air() only marks the block as air, but this one also clears collision.
         */
        public Properties air() {
            air = true;
            hasCollision = false;
            return this;
        }

        /**
         * Vanilla has no such setting: a vanilla block has a block entity when its class
         * implements EntityBlock.
         */
        public Properties blockEntity() {
            hasBlockEntity = true;
            return this;
        }

        public float destroyTime() { return destroyTime; }

        public float explosionResistance() { return explosionResistance; }

        public boolean requiresCorrectToolForDrops() { return requiresCorrectToolForDrops; }

        public boolean hasCollision() { return hasCollision; }

        public boolean isAir() { return air; }

        public boolean hasBlockEntity() { return hasBlockEntity; }

        public SoundType soundType() { return soundType; }
    }
}
