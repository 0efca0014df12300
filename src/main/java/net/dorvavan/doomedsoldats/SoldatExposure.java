/*
 * Records which encounter and target exposed a player to a grenade effect of each kind, and strips
 * the Flash or Gas effect on player ticks once that exposure no longer applies. remember writes
 * the Encounter, Target and Deaths keys into the player's persistent data, and clearEnded reads
 * them back.
 */
package net.dorvavan.doomedsoldats;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "doomedsoldats")
public final class SoldatExposure {
    /**
     * Keys are built as Soldat + kind + field, so kind must match the Flash or Gas string passed
     * from tick.
     */
    static void remember(ServerPlayer player, SoldatGrenade grenade, String kind) {
        player.getPersistentData().m_128362_("Soldat" + kind + "Encounter", grenade.encounterId);
        player.getPersistentData().m_128362_("Soldat" + kind + "Target", grenade.targetId);
        player.getPersistentData().m_128405_("Soldat" + kind + "Deaths", grenade.targetDeaths);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        clearEnded(player, SoldatsMod.FLASHED.get(), "Flash");
        clearEnded(player, SoldatsMod.GASSED.get(), "Gas");
    }

    private static void clearEnded(ServerPlayer player, MobEffect effect, String kind) {
        if (!player.m_21023_(effect)) return;
        CompoundTag data = player.getPersistentData();
        String encounter = "Soldat" + kind + "Encounter", target = "Soldat" + kind + "Target";
        // A missing target key skips the lookup and leaves owner null, which removes the effect.
        ServerPlayer owner = data.m_128403_(target) ? AssaultDirector.findTarget(player.m_284548_(), data.m_128342_(target)) : null;
        // The effect is removed when the player is dead, the target cannot be found, no encounter
        // is recorded, or SoldatHunt.attackable rejects the target; a missing Deaths key is passed
        // as -1.
        if (!player.m_6084_() || owner == null || !data.m_128403_(encounter)
            || !SoldatHunt.attackable(owner, data.m_128441_("Soldat" + kind + "Deaths") ? data.m_128451_("Soldat" + kind + "Deaths") : -1))
            player.m_21195_(effect);
    }
}
