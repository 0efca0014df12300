// Stand-in for net.minecraft.world.level.Explosion (Minecraft 1.20.1): vanilla's explosion: rays from the
// centre that spend their power on block resistance, entities hurt by distance and exposure and pushed
// away, Forge's detonate event, then the blocks removed (with drops) when the interaction breaks blocks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator damageCalculator;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();
    private final Map<Player, Vec3> hitPlayers = new HashMap<>();

    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, double x,
                     double y, double z, float radius, boolean fire, BlockInteraction interaction) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource != null ? damageSource
                : level.damageSources().m_269036_(source, indirect(source));
        // With no calculator given, this stub always uses the plain calculator, while vanilla
        // builds one from the source entity when there is a source.
        this.damageCalculator = calculator != null ? calculator : new ExplosionDamageCalculator();
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = interaction;
    }

    private static Entity indirect(Entity source) {
        if (source instanceof LivingEntity) return source;
        if (source instanceof Projectile projectile && projectile.m_19749_() instanceof LivingEntity owner) return owner;
        return null;
    }

    public Entity m_253049_() { return source; }

    public Vec3 position() { return new Vec3(x, y, z); }

    public float radius() { return radius; }

    public List<BlockPos> m_46081_() { return toBlow; }

    public Map<Player, Vec3> m_46078_() { return hitPlayers; }

    public void m_46061_() {
        Set<BlockPos> blocks = new HashSet<>();
        for (int j = 0; j < 16; j++)
            for (int k = 0; k < 16; k++)
                for (int l = 0; l < 16; l++) {
                    if (j != 0 && j != 15 && k != 0 && k != 15 && l != 0 && l != 15) continue;
                    double dx = j / 15.0F * 2.0F - 1.0F, dy = k / 15.0F * 2.0F - 1.0F, dz = l / 15.0F * 2.0F - 1.0F;
                    double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    dx /= len;
                    dy /= len;
                    dz /= len;
                    float power = radius * (0.7F + level.f_46441_.m_188501_() * 0.6F);
                    double px = x, py = y, pz = z;
                    for (; power > 0.0F; power -= 0.22500001F) {
                        BlockPos pos = BlockPos.m_274561_(px, py, pz);
                        if (level.m_151570_(pos)) break;
                        BlockState state = level.m_8055_(pos);
                        Optional<Float> resistance = damageCalculator.m_6617_(this, level, pos, state, state.m_60819_());
                        if (resistance.isPresent()) power -= (resistance.get() + 0.3F) * 0.3F;
                        if (power > 0.0F && damageCalculator.m_6714_(this, level, pos, state, power)) blocks.add(pos);
                        px += dx * 0.3;
                        py += dy * 0.3;
                        pz += dz * 0.3;
                    }
                }
        toBlow.addAll(blocks);
        float reach = radius * 2.0F;
        AABB area = new AABB(Math.floor(x - reach - 1), Math.floor(y - reach - 1), Math.floor(z - reach - 1),
                Math.floor(x + reach + 1), Math.floor(y + reach + 1), Math.floor(z + reach + 1));
        List<Entity> entities = new ArrayList<>(level.m_6249_(source, area, e -> true));
        ForgeEventFactory.onExplosionDetonate(level, this, entities, reach);
        Vec3 centre = new Vec3(x, y, z);
        // Unlike vanilla, entities that ignore explosions are not skipped here.
        for (Entity entity : entities) {
            double distance = Math.sqrt(entity.m_20238_(centre)) / reach;
            if (distance > 1.0) continue;
            double dx = entity.m_20185_() - x, dy = (entity instanceof PrimedTnt ? entity.m_20186_() : entity.m_20188_()) - y,
                    dz = entity.m_20189_() - z;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (len == 0.0) continue;
            dx /= len;
            dy /= len;
            dz /= len;
            double impact = (1.0 - distance) * m_46064_(centre, entity);
            entity.m_6469_(damageSource, (float) (int) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
            // Vanilla 1.20.1 lowers a living entity's push by its blast protection enchantment,
            // not by an attribute as this stub does.
            double push = entity instanceof LivingEntity living
                    ? impact * (1.0 - living.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22278_)) : impact;
            Vec3 knock = new Vec3(dx * push, dy * push, dz * push);
            entity.m_20256_(entity.m_20184_().m_82549_(knock));
            // Vanilla also records creative players who are not flying, but this stub leaves out
            // every creative player.
            if (entity instanceof Player player && !player.m_5833_() && !player.m_7500_()) hitPlayers.put(player, knock);
        }
    }

    /** The share of rays from points of the entity's box to the centre that no block stops. */
    public static float m_46064_(Vec3 centre, Entity entity) {
        AABB box = entity.m_20191_();
        double sx = 1.0 / ((box.f_82291_ - box.f_82288_) * 2.0 + 1.0);
        double sy = 1.0 / ((box.f_82292_ - box.f_82289_) * 2.0 + 1.0);
        double sz = 1.0 / ((box.f_82293_ - box.f_82290_) * 2.0 + 1.0);
        double ox = (1.0 - Math.floor(1.0 / sx) * sx) / 2.0, oz = (1.0 - Math.floor(1.0 / sz) * sz) / 2.0;
        if (sx < 0 || sy < 0 || sz < 0) return 0.0F;
        int clear = 0, total = 0;
        for (double a = 0; a <= 1; a += sx)
            for (double b = 0; b <= 1; b += sy)
                for (double c = 0; c <= 1; c += sz) {
                    Vec3 point = new Vec3(Mth.m_14139_(a, box.f_82288_, box.f_82291_) + ox, Mth.m_14139_(b, box.f_82289_, box.f_82292_),
                            Mth.m_14139_(c, box.f_82290_, box.f_82293_) + oz);
                    if (entity.m_9236_().m_45547_(new ClipContext(point, centre, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity))
                            .m_6662_() == HitResult.Type.MISS) clear++;
                    total++;
                }
        return (float) clear / total;
    }

    public void m_46075_(boolean spawnParticles) {
        boolean breaks = blockInteraction != BlockInteraction.KEEP;
        level.m_6263_(null, x, y, z, SoundEvents.f_11913_, SoundSource.BLOCKS, 4.0F, 1.0F);
        if (spawnParticles)
            level.m_7106_(radius >= 2.0F && breaks ? ParticleTypes.f_123812_ : ParticleTypes.f_123813_, x, y, z, 1.0, 0.0, 0.0);
        // The fire flag is never read here, while vanilla sets fire in blown cells that are air
        // above a solid block, choosing one in three at random.
        if (!breaks) return;
        Collections.shuffle(toBlow, new java.util.Random(level.f_46441_.m_188503_(Integer.MAX_VALUE)));
        for (BlockPos pos : toBlow) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) continue;
            // Drops here are one item of the block, always on DESTROY and with chance 1/radius
            // otherwise, while vanilla rolls the block's loot table and checks the doTileDrops
            // rule.
            if (!level.f_46443_ && state.m_60734_().m_5456_() != null
                    && (blockInteraction == BlockInteraction.DESTROY || level.f_46441_.m_188501_() < 1.0F / radius))
                level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                        new ItemStack(state.m_60734_().m_5456_())));
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY }
}
