/*
 * Carries a pursuit across dimensions. When a vulnerable target player changes level, soldiers and
 * rifts aimed at that player in every other level are recreated as rifts near the player. A
 * soldier is saved into a rift's passenger tag and removed only once the rift has spawned. A rift
 * is replaced by a copy that keeps its stage and passenger. Both paths depend on entry, which
 * searches rings around the player for a clear standing spot and prefers one with open air above
 * it.
 */
package net.dorvavan.doomedsoldats;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "doomedsoldats")
public final class SoldatPursuit {
    /**
     * A spawn point and whether it was raised above the floor (sky) or sits on it.
     */
    record Entry(Vec3 point, boolean sky) {}

    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) ||
                !AssaultDirector.vulnerableTarget(player)) return;
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            if (level == player.m_9236_()) continue;
            // Entities are copied into a list first, so spawning and discarding during transfers
            // does not change the sequence being walked.
            ArrayList<Entity> entities = new ArrayList<>();
            level.m_8583_().forEach(entities::add);
            for (Entity entity : entities) {
                if (entity instanceof SoldatEntity soldier && player.m_20148_().equals(soldier.targetId)
                        && AssaultDirector.ownsEncounter(player, soldier.encounterId)) {
                    transfer(soldier, player);
                } else if (entity instanceof RiftEntity rift && player.m_20148_().equals(rift.targetId)) {
                    moveRift(rift, player);
                }
            }
        }
    }

    static boolean transfer(SoldatEntity soldier, ServerPlayer owner) {
        // beginTransfer runs on every call, even when the call is throttled; real attempts are
        // spaced at least 10 ticks apart.
        soldier.beginTransfer();
        if (soldier.f_19797_ < soldier.nextTransferAttempt) return false;
        soldier.nextTransferAttempt = soldier.f_19797_ + 10;
        Entry entry = entry(owner);
        // If no spot is found or the spawn is refused, the method returns false and the soldier
        // stays put for a later attempt.
        if (entry == null) return false;
        RiftEntity rift = new RiftEntity(SoldatsMod.RIFT.get(), owner.m_284548_());
        rift.configure(soldier.targetId, soldier.encounterId, soldier.escalation(), entry.sky());
        rift.m_146884_(entry.point());
        CompoundTag passenger = new CompoundTag();
        soldier.m_20240_(passenger);
        rift.passenger(passenger);
        if (!owner.m_284548_().m_7967_(rift)) return false;
        // The soldier is discarded only after the rift has been added, so a failed spawn leaves it
        // in place.
        soldier.m_146870_();
        return true;
    }

    static boolean moveRift(RiftEntity previous, ServerPlayer owner) {
        // Rifts from an encounter the player no longer owns, and rifts already deployed, are
        // removed instead of moved.
        if (!AssaultDirector.ownsEncounter(owner, previous.encounterId)) {
            previous.m_146870_();
            return false;
        }
        if (previous.deployed()) {
            previous.m_146870_();
            return false;
        }
        Entry entry = entry(owner);
        if (entry == null) return false;
        RiftEntity replacement = new RiftEntity(SoldatsMod.RIFT.get(), owner.m_284548_());
        replacement.configure(previous.targetId, previous.encounterId, previous.stage, entry.sky());
        replacement.m_146884_(entry.point());
        replacement.passenger(previous.passenger());
        if (!owner.m_284548_().m_7967_(replacement)) return false;
        previous.m_146870_();
        return true;
    }

    static Entry entry(ServerPlayer owner) {
        ServerLevel level = owner.m_284548_();
        // The search starts at a random one of 16 directions spaced pi/8 apart. For example, start
        // 5 with offset 3 gives angle pi, so x = player x minus the distance. Rings are tried at
        // 4, then 6, then 8 blocks.
        int start = level.f_46441_.m_188503_(16);
        Entry ground = null;
        for (int distance : new int[] {4, 6, 8}) {
            for (int offset = 0; offset < 16; offset++) {
                double angle = (start + offset) * Math.PI / 8.0;
                int x = (int) Math.floor(owner.m_20185_() + Math.cos(angle) * distance);
                int z = (int) Math.floor(owner.m_20189_() + Math.sin(angle) * distance);
                // Heights are tried nearest first, alternating below and above the player's level.
                for (int dy : new int[] {0, -1, 1, -2, 2, -3, 3, -4, 4, -6, 6}) {
                    BlockPos feet = new BlockPos(x, owner.m_20183_().m_123342_() + dy, z);
                    // A spot is skipped if chunks from below its feet to seven above are not
                    // loaded, if it is outside the world border, or if it sits too near the bottom
                    // or top build limit.
                    if (!level.m_46832_(feet.m_7495_(), feet.m_6630_(7))
                            || !level.m_6857_().m_61937_(feet) ||
                            feet.m_123342_() < level.m_141937_() + 1 ||
                            feet.m_123342_() + 6 >= level.m_151558_()) continue;
                    var floor = level.m_8055_(feet.m_7495_());
                    if (!floor.m_60783_(level, feet.m_7495_(), Direction.UP)) continue;
                    Vec3 point = Vec3.m_82539_(feet);
                    AABB body = new AABB(point.f_82479_ - 0.4, point.f_82480_, point.f_82481_ - 0.4,
                            point.f_82479_ + 0.4, point.f_82480_ + 2.0, point.f_82481_ + 0.4);
                    // The 0.8 by 2 body box must have no collisions and no liquid, must not be
                    // dangerous, and must have no rift within one block.
                    if (!level.m_45772_(body) || level.m_46855_(body) ||
                            SoldatBreaching.dangerous(level, point) ||
                            !level.m_45976_(RiftEntity.class, body.m_82400_(1.0)).isEmpty()) continue;
                    // The box is stretched upward by 4, then 3, 2 and 1. The first stretch that is
                    // clear and dry is returned at once as a sky entry raised by that height.
                    for (int height : new int[] {4, 3, 2, 1}) {
                        AABB drop = body.m_82363_(0, height, 0);
                        if (level.m_45772_(drop) && !level.m_46855_(drop))
                            return new Entry(point.m_82520_(0, height, 0), true);
                    }
                    // Otherwise the first ground spot, 0.015 above the floor, is kept. It is
                    // returned only if no sky entry turns up anywhere, and null is returned when
                    // nothing qualifies.
                    if (ground == null) ground = new Entry(point.m_82520_(0, 0.015, 0), false);
                }
            }
        }
        return ground;
    }
}
