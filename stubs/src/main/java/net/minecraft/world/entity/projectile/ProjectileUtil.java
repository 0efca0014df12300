// Stand-in for net.minecraft.world.entity.projectile.ProjectileUtil (Minecraft 1.20.1): the nearest entity a
// segment passes through.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /**
     * Hitboxes are not grown by each entity's pick radius here, and vanilla's special case for
     * riders of the shooter's vehicle is absent.
     */
    public static EntityHitResult m_37287_(Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter,
                                           double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity hit = null;
        Vec3 location = null;
        for (Entity entity : shooter.m_9236_().m_6249_(shooter, area, filter)) {
            AABB box = entity.m_20191_();
            Optional<Vec3> clip = box.m_82371_(from, to);
            if (box.m_82390_(from)) {
                if (best >= 0) {
                    hit = entity;
                    location = clip.orElse(from);
                    best = 0;
                }
            } else if (clip.isPresent()) {
                double d = from.m_82557_(clip.get());
                if (d < best || best == 0 && hit == null) {
                    hit = entity;
                    location = clip.get();
                    best = d;
                }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, location);
    }
}
