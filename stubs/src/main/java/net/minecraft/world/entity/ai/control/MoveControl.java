// Stand-in for net.minecraft.world.entity.ai.control.MoveControl (Minecraft 1.20.1): turns the mob toward its
// wanted position, sets its speed and jumps up steps, as vanilla does.
package net.minecraft.world.entity.ai.control;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class MoveControl {
    protected final Mob mob;
    public double f_24975_;
    protected double wantedY;
    public double f_24977_;
    protected double speedModifier;
    public Operation f_24981_ = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void m_6849_(double x, double y, double z, double speed) {
        f_24975_ = x;
        wantedY = y;
        f_24977_ = z;
        speedModifier = speed;
        if (f_24981_ != Operation.JUMPING) f_24981_ = Operation.MOVE_TO;
    }

    public void m_8126_() {
        if (f_24981_ == Operation.MOVE_TO) {
            f_24981_ = Operation.WAIT;
            double dx = f_24975_ - mob.m_20185_(), dz = f_24977_ - mob.m_20189_(), dy = wantedY - mob.m_20186_();
            if (dx * dx + dy * dy + dz * dz < 2.5E-7) {
                mob.m_21564_(0.0F);
                return;
            }
            float yaw = (float) (Mth.atan2(dz, dx) * (180F / Math.PI)) - 90.0F;
            mob.m_146922_(m_24991_(mob.m_146908_(), yaw, 90.0F));
            mob.m_7910_((float) (speedModifier * mob.m_21133_(Attributes.f_22279_)));
            BlockPos pos = mob.m_20183_();
            BlockState state = mob.m_9236_().m_8055_(pos);
            VoxelShape shape = state.m_60812_(mob.m_9236_(), pos);
            double top = shape.m_83281_() ? 0 : shape.m_83299_().stream().mapToDouble(b -> b.f_82292_).max().orElse(0);
            // Vanilla skips this jump when the block is a door or fence; this stub jumps onto any
            // non-empty collision shape.
            if (dy > mob.m_274421_() && dx * dx + dz * dz < Math.max(1.0F, mob.m_20205_())
                    || !shape.m_83281_() && mob.m_20186_() < top + pos.m_123342_()) {
                mob.m_21569_().m_24901_();
                f_24981_ = Operation.JUMPING;
            }
        } else if (f_24981_ == Operation.JUMPING) {
            mob.m_7910_((float) (speedModifier * mob.m_21133_(Attributes.f_22279_)));
            if (mob.m_20096_()) f_24981_ = Operation.WAIT;
        } else {
            mob.m_21564_(0.0F);
        }
    }

    protected float m_24991_(float from, float to, float max) {
        float f = Mth.m_14036_(Mth.m_14177_(to - from), -max, max);
        float result = from + f;
        if (result < 0.0F) result += 360.0F;
        else if (result > 360.0F) result -= 360.0F;
        return result;
    }

    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }
}
