/*
 * Entry point that creates the registers for entity types, sounds and effects, and fills them with
 * two status effects, fifteen sounds and six entity types. The constructor attaches the three
 * registers to the mod event bus and adds the attribute listener. It also sets the forced-chunk
 * callback during common setup and registers the server config. Each RegistryObject only holds a
 * value after the registry events fire, so get() works only after that.
 */
package net.dorvavan.doomedsoldats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod(SoldatsMod.ID)
public final class SoldatsMod {
    /**
     * Namespace for every registration and resource location here; the entity builder strings
     * repeat it literally.
     */
    public static final String ID = "doomedsoldats";
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, ID);
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, ID);
    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, ID);

    /**
     * Each effect takes a colour value as its only argument.
     */
    public static final RegistryObject<MobEffect> FLASHED =
            EFFECTS.register("flashed", () -> new SoldatStatus(0xF4F1DF));
    public static final RegistryObject<MobEffect> GASSED =
            EFFECTS.register("gassed", () -> new SoldatStatus(0x67744A));
    public static final RegistryObject<SoundEvent> FLASH_BANG = SOUNDS.register("flash_bang", () ->
            SoundEvent.m_262824_(new ResourceLocation(ID, "flash_bang")));
    public static final RegistryObject<SoundEvent> GAS_HISS = SOUNDS.register("gas_hiss", () ->
            SoundEvent.m_262824_(new ResourceLocation(ID, "gas_hiss")));
    public static final RegistryObject<SoundEvent> RIFLE_REPORT = SOUNDS.register("rifle_report", () ->
            SoundEvent.m_262824_(new ResourceLocation(ID, "rifle_report")));
    public static final RegistryObject<SoundEvent> RIFT_OPEN = SOUNDS.register("rift_open", () ->
            SoundEvent.m_262824_(new ResourceLocation(ID, "rift_open")));
    public static final RegistryObject<SoundEvent> CHARGE_ARM = SOUNDS.register("charge_arm", () ->
            SoundEvent.m_262824_(new ResourceLocation(ID, "charge_arm")));
    public static final RegistryObject<SoundEvent> CHARGE_BEEP = SOUNDS.register("charge_beep", () ->
            SoundEvent.m_262824_(new ResourceLocation(ID, "charge_beep")));
    public static final RegistryObject<SoundEvent> CHARGE_WARNING = SOUNDS.register("charge_warning", () ->
            SoundEvent.m_262824_(new ResourceLocation(ID, "charge_warning")));
    /**
     * Static fields initialise in textual order, so SOUNDS must stay declared above these helper
     * calls. The registry name and the resource path are the same string.
     */
    public static final RegistryObject<SoundEvent> RIFT_SUSTAIN = sound("rift_sustain");
    public static final RegistryObject<SoundEvent> RIFT_CLOSE = sound("rift_close");
    public static final RegistryObject<SoundEvent> MAGAZINE_OUT = sound("magazine_out");
    public static final RegistryObject<SoundEvent> MAGAZINE_IN = sound("magazine_in");
    public static final RegistryObject<SoundEvent> GRENADE_PIN = sound("grenade_pin");
    public static final RegistryObject<SoundEvent> KICK_IMPACT = sound("kick_impact");
    public static final RegistryObject<SoundEvent> GRENADE_BEEP = sound("grenade_beep");
    public static final RegistryObject<SoundEvent> ALICE_RADIO = sound("alice_radio");

    /**
     * Same result as the inline registrations above: the name is used as both registry key and
     * resource path.
     */
    private static RegistryObject<SoundEvent> sound(String name) {
        return SOUNDS.register(name, () ->
                SoundEvent.m_262824_(new ResourceLocation(ID, name)));
    }

    /**
     * Alice and Soldat use MONSTER; rift, round, charge and grenade use MISC.
     */
    public static final RegistryObject<EntityType<AliceEntity>> ALICE = ENTITIES.register("alice",
            () -> EntityType.Builder.m_20704_(AliceEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 1.99F)
                    .m_20702_(12)
                    .m_20717_(2)
                    .m_20712_("doomedsoldats:alice"));

    public static final RegistryObject<EntityType<SoldatEntity>> SOLDAT = ENTITIES.register("soldat",
            () -> EntityType.Builder.m_20704_(SoldatEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.65F, 1.99F)
                    .m_20702_(12)
                    .m_20717_(2)
                    .m_20712_("doomedsoldats:soldat"));

    public static final RegistryObject<EntityType<RiftEntity>> RIFT = ENTITIES.register("rift",
            () -> EntityType.Builder.m_20704_(RiftEntity::new, MobCategory.MISC)
                    .m_20699_(2.8F, 0.2F)
                    .m_20702_(16)
                    .m_20717_(2)
                    .m_20712_("doomedsoldats:rift"));

    public static final RegistryObject<EntityType<SoldatRound>> ROUND = ENTITIES.register("round",
            () -> EntityType.Builder.m_20704_(SoldatRound::new, MobCategory.MISC)
                    .m_20699_(0.1F, 0.1F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_("doomedsoldats:round"));

    public static final RegistryObject<EntityType<BreachCharge>> CHARGE = ENTITIES.register("breach_charge",
            () -> EntityType.Builder.m_20704_(BreachCharge::new, MobCategory.MISC)
                    .m_20699_(0.45F, 0.6F)
                    .m_20702_(12)
                    .m_20717_(2)
                    .m_20712_("doomedsoldats:breach_charge"));

    public static final RegistryObject<EntityType<SoldatGrenade>> GRENADE = ENTITIES.register("grenade",
            () -> EntityType.Builder.m_20704_(SoldatGrenade::new, MobCategory.MISC)
                    .m_20699_(0.26F, 0.26F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_("doomedsoldats:grenade"));

    public SoldatsMod() {
        // Runs before the registers are attached, during mod construction.
        IncursionClock.register();
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        // The registers must be attached to the mod bus here, before the registry events fire, or
        // none of the RegistryObjects above would be filled.
        ENTITIES.register(bus);
        SOUNDS.register(bus);
        EFFECTS.register(bus);
        bus.addListener(this::attributes);
        // enqueueWork defers the callback until after the parallel setup phase;
        // SoldatChunks.validate then decides on forced chunks tickets for this mod id.
        bus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(() -> ForgeChunkManager.setForcedChunkLoadingCallback(
                ID, SoldatChunks::validate)));
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, SoldatConfig.SPEC);
    }

    private void attributes(EntityAttributeCreationEvent event) {
        // Only these two types receive attribute sets; the four MISC types get none here.
        event.put(SOLDAT.get(), SoldatEntity.attributes().m_22265_());
        event.put(ALICE.get(), AliceEntity.attributes().m_22265_());
    }
}
