// Stand-in for net.minecraft.world.entity.projectile.Projectile (Minecraft 1.20.1): an entity shot by an owner,
// with vanilla's shoot spread and hit dispatch.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void m_5602_(Entity owner) {
        if (owner != null) {
            ownerUUID = owner.m_20148_();
            cachedOwner = owner;
        }
    }

    public Entity m_19749_() {
        if (cachedOwner != null && !cachedOwner.m_213877_()) return cachedOwner;
        if (ownerUUID != null && m_9236_() instanceof ServerLevel level) {
            cachedOwner = level.m_8791_(ownerUUID);
            return cachedOwner;
        }
        return null;
    }

    /** Vanilla's shoot: the direction normalised, spread by a triangle of 0.0172275 x inaccuracy, scaled by velocity. */
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 v = new Vec3(x, y, z).m_82541_().m_82520_(triangle(0.0172275 * inaccuracy), triangle(0.0172275 * inaccuracy),
                triangle(0.0172275 * inaccuracy)).m_82490_(velocity);
        m_20256_(v);
        double horizontal = v.m_165924_();
        m_146922_((float) (Math.atan2(v.f_82479_, v.f_82481_) * (180F / Math.PI)));
        m_146926_((float) (Math.atan2(v.f_82480_, horizontal) * (180F / Math.PI)));
        yRotO = m_146908_();
        xRotO = m_146909_();
    }

    private double triangle(double spread) { return spread * (f_19796_.m_188500_() - f_19796_.m_188500_()); }

    /**
     * Vanilla also emits a projectile-land game event on block hits; this stub does not.
     */
    protected void m_6532_(HitResult hit) {
        if (hit.m_6662_() == HitResult.Type.ENTITY) m_5790_((EntityHitResult) hit);
        else if (hit.m_6662_() == HitResult.Type.BLOCK) m_8060_((BlockHitResult) hit);
    }

    protected void m_5790_(EntityHitResult hit) {
    }

    /**
     * Empty here; vanilla passes the hit to the struck block state, so blocks can react.
     */
    protected void m_8060_(BlockHitResult hit) {
    }

    /**
     * The owner is never hittable here; vanilla excludes the owner and its fellow riders only
     * until the projectile has left the owner's hitbox.
     */
    protected boolean m_5603_(Entity target) {
        if (target.m_5833_() || !target.m_6084_() || !target.m_6087_()) return false;
        Entity owner = m_19749_();
        return owner == null || owner != target;
    }

    /** Turns to face the direction of motion, easing from the last rotation as vanilla does. */
    protected void m_37283_() {
        Vec3 v = m_20184_();
        double horizontal = v.m_165924_();
        m_146926_(lerpRotation(xRotO, (float) (Math.atan2(v.f_82480_, horizontal) * (180F / Math.PI))));
        m_146922_(lerpRotation(yRotO, (float) (Math.atan2(v.f_82479_, v.f_82481_) * (180F / Math.PI))));
    }

    private static float lerpRotation(float from, float to) {
        while (to - from < -180.0F) from -= 360.0F;
        while (to - from >= 180.0F) from += 360.0F;
        return from + (to - from) * 0.2F;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) {
            ownerUUID = tag.m_128342_("Owner");
            cachedOwner = null;
        }
    }
}
