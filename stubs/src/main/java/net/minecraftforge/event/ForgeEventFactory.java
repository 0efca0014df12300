// Stand-in for net.minecraftforge.event.ForgeEventFactory (Forge 47): posts Forge's events for the game's
// actions and reads their answers.
package net.minecraftforge.event;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;

public final class ForgeEventFactory {
    private ForgeEventFactory() {
    }

    /** Whether the entity may grief: a listener's ALLOW or DENY, else the mobGriefing game rule. */
    public static boolean getMobGriefingEvent(Level level, Entity entity) {
        if (entity == null) return level.m_46469_().m_46207_(GameRules.f_46132_);
        EntityMobGriefingEvent event = new EntityMobGriefingEvent(entity);
        MinecraftForge.EVENT_BUS.post(event);
        Event.Result result = event.getResult();
        return result == Event.Result.DEFAULT ? level.m_46469_().m_46207_(GameRules.f_46132_) : result == Event.Result.ALLOW;
    }

    public static boolean onEntityDestroyBlock(LivingEntity entity, BlockPos pos, BlockState state) {
        return !MinecraftForge.EVENT_BUS.post(new LivingDestroyBlockEvent(entity, pos, state));
    }

    /** Posts a place event for the block in the snapshot; answers whether it was cancelled. */
    public static boolean onBlockPlace(Entity entity, BlockSnapshot snapshot, Direction direction) {
        BlockState against = snapshot.getLevel().m_8055_(snapshot.getPos().m_121945_(direction.m_122424_()));
        return MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, against, entity));
    }

    public static boolean onProjectileImpact(Projectile projectile, HitResult hit) {
        return MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(projectile, hit));
    }

    public static boolean onExplosionStart(Level level, Explosion explosion) {
        return MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Start(level, explosion));
    }

    public static void onExplosionDetonate(Level level, Explosion explosion, List<Entity> list, double diameter) {
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, explosion, list));
    }
}
