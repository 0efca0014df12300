// Stand-in for the companion mod's net.dorvavan.doomedmatu.capability.DoomedCapability: the DOOMED capability
// on every server player, its run advancing each tick, and a projectile hit lodging a fragment in a limb.
package net.dorvavan.doomedmatu.capability;

import net.dorvavan.doomedmatu.body.BodyPart;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class DoomedCapability {
    public static final Capability<DoomedData> DOOMED = new Capability<>("doomedmatu:doomed");

    private DoomedCapability() {
    }

    @SubscribeEvent
    public static void attach(AttachCapabilitiesEvent<?> event) {
        if (event.getObject() instanceof ServerPlayer) event.addCapability(DOOMED, new DoomedData());
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.START && event.player instanceof ServerPlayer player)
            player.getCapability(DOOMED).ifPresent(DoomedData::tick);
    }

    /** A projectile that hurts a player lodges in the limb at the height it struck. */
    @SubscribeEvent
    public static void hurt(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !event.getSource().m_269533_(DamageTypeTags.f_268524_)) return;
        DoomedData data = player.getCapability(DOOMED).orElse(null);
        if (data == null) return;
        Entity projectile = event.getSource().m_7640_();
        double height = projectile == null ? 0.5 : (projectile.m_20186_() - player.m_20186_()) / player.m_20206_();
        data.shot(height > 0.8 ? BodyPart.HEAD : height > 0.45 ? BodyPart.CHEST : BodyPart.LEFT_LEG);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        DoomedData from = event.getOriginal().getCapability(DOOMED).orElse(null);
        DoomedData to = event.getEntity().getCapability(DOOMED).orElse(null);
        if (from != null && to != null) to.copyFrom(from);
    }
}
