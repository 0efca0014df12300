// Stand-in for net.minecraftforge.registries.ForgeRegistries (Forge 47): the registries the mod adds to.
package net.minecraftforge.registries;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;

public final class ForgeRegistries {
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new IForgeRegistry<>(new ResourceLocation("entity_type"));
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = new IForgeRegistry<>(new ResourceLocation("sound_event"));
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = new IForgeRegistry<>(new ResourceLocation("mob_effect"));

    static {
        // Only these two vanilla effects are present here; Forge's registries hold every vanilla
        // entry.
        MOB_EFFECTS.register(new ResourceLocation("fire_resistance"), net.minecraft.world.effect.MobEffects.f_19607_);
        MOB_EFFECTS.register(new ResourceLocation("resistance"), net.minecraft.world.effect.MobEffects.f_19606_);
    }

    private ForgeRegistries() {
    }

    /** Every registry, in the order the loader fires their registration. */
    public static List<IForgeRegistry<?>> all() { return List.of(SOUND_EVENTS, MOB_EFFECTS, ENTITY_TYPES); }
}
