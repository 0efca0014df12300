// Stand-in for net.minecraft.world.entity.EntityType (Minecraft 1.20.1): a kind of entity with its factory,
// category and size.
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final int trackingRange;
    private final int updateInterval;
    private final String name;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, int trackingRange,
                      int updateInterval, String name) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.trackingRange = trackingRange;
        this.updateInterval = updateInterval;
        this.name = name;
    }

    /**
     * Vanilla's create returns null when the type's feature flags are not enabled in the level.
     * This stub always calls the factory.
     */
    public T m_20615_(Level level) { return factory.m_20721_(this, level); }

    public MobCategory m_20674_() { return category; }

    public EntityDimensions m_20680_() { return dimensions; }

    public int m_20681_() { return trackingRange; }

    public String name() { return name; }

    /** The registry id this type was registered under, or its build name when it is not registered. */
    public ResourceLocation id() {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(this);
        return key != null ? key : new ResourceLocation(name);
    }

    /** Creates an entity from a saved tag, reading its "id" as vanilla's EntityType.create does. */
    public static Optional<Entity> m_20642_(CompoundTag tag, Level level) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(tag.m_128461_("id")));
        if (type == null) type = VanillaTypes.byId(tag.m_128461_("id"));
        if (type == null) return Optional.empty();
        Entity entity = type.m_20615_(level);
        entity.m_20258_(tag);
        return Optional.of(entity);
    }

    @Override
    public String toString() { return "entity." + id().m_135827_() + "." + id().m_135815_(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = new EntityDimensions(0.6F, 1.8F);
        private int trackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            dimensions = new EntityDimensions(width, height);
            return this;
        }

        public Builder<T> m_20702_(int range) {
            trackingRange = range;
            return this;
        }

        public Builder<T> m_20717_(int interval) {
            updateInterval = interval;
            return this;
        }

        public EntityType<T> m_20712_(String name) {
            return new EntityType<>(factory, category, dimensions, trackingRange, updateInterval, name);
        }
    }
}
