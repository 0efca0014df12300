/*
 * Runs at the lowest priority, after other damage handlers, and lets a soldier absorb heavy hits
 * from damage types tagged as shieldable spells. It cancels the damage only when the soldier's own
 * catchSpell accepts it.
 */
package net.dorvavan.doomedsoldats;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Lets soldiers catch strong damage from shieldable spells. */
@Mod.EventBusSubscriber(modid = "doomedsoldats")
public final class HexShield {
    static final int RECHARGE = 240;
    public static final int FLARE_TICKS = 16;
    /**
     * Data-driven tag doomedsoldats:shieldable_spell; adding a damage type to it makes that type
     * catchable.
     */
    private static final TagKey<DamageType> SPELLS = TagKey.m_203882_(
            Registries.f_268580_,
            new ResourceLocation("doomedsoldats", "shieldable_spell"));

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void intercept(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof SoldatEntity soldier)) return;
        // Client copies and hits under 10 are left alone, and sources that also carry the excluded
        // vanilla tag are never caught.
        if (soldier.m_9236_().f_46443_ || event.getAmount() < 10.0f) return;
        if (!event.getSource().m_269533_(SPELLS)
                || event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            return;
        }
        if (soldier.catchSpell(event.getSource())) event.setCanceled(true);
    }

    private HexShield() {
    }
}
