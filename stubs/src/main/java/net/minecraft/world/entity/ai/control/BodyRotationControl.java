// Stand-in for net.minecraft.world.entity.ai.control.BodyRotationControl (Minecraft 1.20.1): turns the body
// with movement, and toward the head when standing still.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

public class BodyRotationControl {
    private final Mob mob;
    private int headStableTime;
    private float lastStableYHeadRot;

    public BodyRotationControl(Mob mob) {
        this.mob = mob;
    }

    public void m_8121_() {
        double dx = mob.m_20185_() - mob.f_19854_, dz = mob.m_20189_() - mob.f_19856_;
        if (dx * dx + dz * dz > 2.5E-7) {
            mob.f_20883_ = mob.m_146908_();
            mob.f_20885_ = Mth.m_14094_(mob.f_20885_, mob.f_20883_, 75.0F);
            lastStableYHeadRot = mob.f_20885_;
            headStableTime = 0;
        } else if (Math.abs(mob.f_20885_ - lastStableYHeadRot) > 15.0F) {
            // Vanilla takes this branch and the next only when no mob passenger rides; this stub
            // ignores passengers.
            headStableTime = 0;
            lastStableYHeadRot = mob.f_20885_;
            mob.f_20883_ = Mth.m_14094_(mob.f_20883_, mob.f_20885_, 75.0F);
        } else if (++headStableTime > 10) {
            float f = Mth.m_14036_((headStableTime - 10) / 10.0F, 0.0F, 1.0F);
            mob.f_20883_ = Mth.m_14094_(mob.f_20883_, mob.f_20885_, 75.0F * (1.0F - f));
        }
    }
}
