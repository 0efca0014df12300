/*
 * Registers the mod's entity types, sound events and two status effects through deferred
 * registers, and wires them and a server config into loading from the constructor. The static
 * RegistryObject fields only queue suppliers, and those suppliers run once each DeferredRegister
 * has been attached to the mod event bus. A separate listener supplies the soldat's attribute map
 * when attribute creation fires.
 */
package net.dorvavan.doomedsoldats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod(SoldatsMod.ID)
public final class SoldatsMod {
    /**
     * ID namespaces every registered entry and each ResourceLocation built here.
     */
    public static final String ID = "doomedsoldats";

    /**
     * Each register holds its entries until it is attached to the mod bus in the constructor.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
        DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, ID);
    public static final DeferredRegister<SoundEvent> SOUNDS =
        DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, ID);
    public static final DeferredRegister<MobEffect> EFFECTS =
        DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, ID);

    public static final RegistryObject<MobEffect> FLASHED =
        EFFECTS.register("flashed", () -> new SoldatStatus(0xF4F1DF));
    public static final RegistryObject<MobEffect> GASSED =
        EFFECTS.register("gassed", () -> new SoldatStatus(0x67744A));

    /**
     * These sounds build their ResourceLocation inline; the ones below use sound(), which
     * registers the same way.
     */
    public static final RegistryObject<SoundEvent> FLASH_BANG =
        SOUNDS.register("flash_bang", () -> SoundEvent.m_262824_(
            new ResourceLocation(ID, "flash_bang")));
    public static final RegistryObject<SoundEvent> GAS_HISS =
        SOUNDS.register("gas_hiss", () -> SoundEvent.m_262824_(
            new ResourceLocation(ID, "gas_hiss")));
    public static final RegistryObject<SoundEvent> RIFLE_REPORT =
        SOUNDS.register("rifle_report", () -> SoundEvent.m_262824_(
            new ResourceLocation(ID, "rifle_report")));
    public static final RegistryObject<SoundEvent> RIFT_OPEN =
        SOUNDS.register("rift_open", () -> SoundEvent.m_262824_(
            new ResourceLocation(ID, "rift_open")));
    public static final RegistryObject<SoundEvent> CHARGE_ARM =
        SOUNDS.register("charge_arm", () -> SoundEvent.m_262824_(
            new ResourceLocation(ID, "charge_arm")));
    public static final RegistryObject<SoundEvent> CHARGE_BEEP =
        SOUNDS.register("charge_beep", () -> SoundEvent.m_262824_(
            new ResourceLocation(ID, "charge_beep")));
    public static final RegistryObject<SoundEvent> CHARGE_WARNING =
        SOUNDS.register("charge_warning", () -> SoundEvent.m_262824_(
            new ResourceLocation(ID, "charge_warning")));
    public static final RegistryObject<SoundEvent> RIFT_SUSTAIN = sound("rift_sustain");
    public static final RegistryObject<SoundEvent> RIFT_CLOSE = sound("rift_close");
    public static final RegistryObject<SoundEvent> MAGAZINE_OUT = sound("magazine_out");
    public static final RegistryObject<SoundEvent> MAGAZINE_IN = sound("magazine_in");
    public static final RegistryObject<SoundEvent> GRENADE_PIN = sound("grenade_pin");
    public static final RegistryObject<SoundEvent> KICK_IMPACT = sound("kick_impact");
    public static final RegistryObject<SoundEvent> GRENADE_BEEP = sound("grenade_beep");

    /**
     * Each entity type is built inside its supplier, so the builder runs only when the entity
     * registry fires, and the final string repeats the namespaced id.
     */
    public static final RegistryObject<EntityType<SoldatEntity>> SOLDAT =
        ENTITIES.register("soldat", () -> EntityType.Builder
            .m_20704_(SoldatEntity::new, MobCategory.MONSTER)
            .m_20699_(0.65F, 1.99F).m_20702_(12).m_20717_(2)
            .m_20712_("doomedsoldats:soldat"));

    public static final RegistryObject<EntityType<RiftEntity>> RIFT =
        ENTITIES.register("rift", () -> EntityType.Builder
            .<RiftEntity>m_20704_(RiftEntity::new, MobCategory.MISC)
            .m_20699_(2.8F, 0.20F).m_20702_(16).m_20717_(2)
            .m_20712_("doomedsoldats:rift"));

    public static final RegistryObject<EntityType<SoldatRound>> ROUND =
        ENTITIES.register("round", () -> EntityType.Builder
            .<SoldatRound>m_20704_(SoldatRound::new, MobCategory.MISC)
            .m_20699_(0.10F, 0.10F).m_20702_(12).m_20717_(1)
            .m_20712_("doomedsoldats:round"));

    public static final RegistryObject<EntityType<BreachCharge>> CHARGE =
        ENTITIES.register("breach_charge", () -> EntityType.Builder
            .<BreachCharge>m_20704_(BreachCharge::new, MobCategory.MISC)
            .m_20699_(0.45F, 0.60F).m_20702_(12).m_20717_(2)
            .m_20712_("doomedsoldats:breach_charge"));

    public static final RegistryObject<EntityType<SoldatGrenade>> GRENADE =
        ENTITIES.register("grenade", () -> EntityType.Builder
            .<SoldatGrenade>m_20704_(SoldatGrenade::new, MobCategory.MISC)
            .m_20699_(0.26F, 0.26F).m_20702_(12).m_20717_(1)
            .m_20712_("doomedsoldats:grenade"));

    /**
     * Uses name both as the registry key and as the ResourceLocation path under ID, so the two
     * always match.
     */
    private static RegistryObject<SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.m_262824_(
            new ResourceLocation(ID, name)));
    }

    /**
     * IncursionClock.register runs first, before any register is attached to the mod bus.
     */
    public SoldatsMod() {
        IncursionClock.register();
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // Attaching each DeferredRegister during construction is what lets its entries be
        // registered at all.
        ENTITIES.register(modBus);
        SOUNDS.register(modBus);
        EFFECTS.register(modBus);
        // SOLDAT needs its attribute map supplied through this event.
        modBus.addListener(this::attributes);
        // The settings in SoldatConfig.SPEC are registered as server config.
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER,
            SoldatConfig.SPEC);
    }

    /**
     * Attribute creation fires after entity registration, so SOLDAT.get() is available here.
     */
    private void attributes(EntityAttributeCreationEvent event) {
        event.put(SOLDAT.get(), SoldatEntity.attributes().m_22265_());
    }
}
