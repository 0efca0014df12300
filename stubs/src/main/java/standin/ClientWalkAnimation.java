// The stand-in host's walk animation of client entities (vanilla keeps it in LivingEntity.walkAnimation): a
// limb-swing speed eased toward the distance walked each tick, and the swing position it adds up.
package standin;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public final class ClientWalkAnimation {
    private static final Map<LivingEntity, ClientWalkAnimation> STATES = new WeakHashMap<>();
    private float speedOld;
    private float speed;
    private float position;

    public static synchronized ClientWalkAnimation of(LivingEntity entity) {
        return STATES.computeIfAbsent(entity, e -> new ClientWalkAnimation());
    }

    /** One tick of vanilla's calculateEntityAnimation: the horizontal distance moved since the last tick. */
    public static void step(LivingEntity entity) {
        // Vertical movement never counts here, unlike vanilla, which can include it.
        double dx = entity.m_20185_() - entity.f_19854_, dz = entity.m_20189_() - entity.f_19856_;
        of(entity).update(Math.min((float) Math.sqrt(dx * dx + dz * dz) * 4.0F, 1.0F), 0.4F);
    }

    public void update(float target, float factor) {
        speedOld = speed;
        speed += (target - speed) * factor;
        position += speed;
    }

    public float speed(float partial) { return Mth.m_14179_(partial, speedOld, speed); }

    public float position(float partial) { return position - speed * (1.0F - partial); }
}
