// Stand-in for net.minecraft.world.level.Level (Minecraft 1.20.1): one dimension's blocks (a map of states, air
// elsewhere), its entities, time, rules, border and light, with block collision, ray clips, sounds,
// particles and explosions. ServerLevel and ClientLevel add each side's part.
package net.minecraft.world.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.ForgeEventFactory;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,
            new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,
            new ResourceLocation("the_nether"));
    private static final int EVENT_LOG = 4096;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<UUID, Entity> byUuid = new HashMap<>();
    private final Map<Integer, BreakProgress> breaking = new HashMap<>();
    private final Deque<SoundPlayed> sounds = new ArrayDeque<>();
    private final Deque<ParticleSent> particles = new ArrayDeque<>();
    private final WorldBorder border = new WorldBorder();
    private long gameTime;
    private long dayTime = 6000;

    /** A sound played in the world, as the host would send it to clients. */
    public record SoundPlayed(long time, Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                              float volume, float pitch) {
    }

    /** A particle spawned or sent, with its count (0: a single particle with the given motion). */
    public record ParticleSent(long time, ParticleOptions options, double x, double y, double z, int count) {
    }

    /** Block-breaking progress shown by a breaker (0..9). */
    public record BreakProgress(BlockPos pos, int progress) {
    }

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean clientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.f_46443_ = clientSide;
    }

    // ---- dimension, time, rules -----------------------------------------------------------------

    public ResourceKey<Level> m_46472_() { return dimension; }

    public DimensionType m_6042_() { return dimensionType; }

    public boolean m_5776_() { return f_46443_; }

    public long m_46467_() { return gameTime; }

    public void setGameTime(long time) { gameTime = time; }

    public long m_46468_() { return dayTime; }

    public void m_8615_(long time) { dayTime = time; }

    protected void advanceTime() {
        gameTime++;
        // Day time always advances here, while vanilla's server advances it only while the
        // doDaylightCycle rule is on.
        dayTime++;
    }

    public abstract GameRules m_46469_();

    public abstract Difficulty m_46791_();

    public abstract RegistryAccess m_9598_();

    public abstract DamageSources damageSources();

    public MinecraftServer m_7654_() { return null; }

    public WorldBorder m_6857_() { return border; }

    public int m_141937_() { return dimensionType.minY(); }

    public int m_151558_() { return dimensionType.minY() + dimensionType.height(); }

    public boolean m_151570_(BlockPos pos) { return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_(); }

    // ---- chunks ---------------------------------------------------------------------------------

    public abstract boolean m_7232_(int chunkX, int chunkZ);

    public boolean m_46805_(BlockPos pos) { return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    public boolean m_46832_(BlockPos from, BlockPos to) {
        for (int x = from.m_123341_() >> 4; x <= to.m_123341_() >> 4; x++)
            for (int z = from.m_123343_() >> 4; z <= to.m_123343_() >> 4; z++) if (!m_7232_(x, z)) return false;
        return true;
    }

    // ---- blocks ---------------------------------------------------------------------------------

    @Override
    public BlockState m_8055_(BlockPos pos) {
        // Outside build height this stub returns plain air, while vanilla returns void air there.
        if (m_151570_(pos)) return Blocks.f_50016_.m_49966_();
        return blocks.getOrDefault(pos, Blocks.f_50016_.m_49966_());
    }

    @Override
    public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    /** Sets a block; flag 1 updates the neighbours (which drop blocks that can no longer stand). */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (m_151570_(pos)) return false;
        BlockPos key = pos.m_7949_();
        BlockState old = m_8055_(pos);
        if (old.equals(state)) return false;
        if (state.m_60795_()) blocks.remove(key);
        else blocks.put(key, state);
        // Only bit 1 of the flags has any effect in this stub, while vanilla also acts on the
        // others, for example bit 2 sends the change to clients.
        if ((flags & 1) != 0) m_46672_(pos, old.m_60734_());
        return true;
    }

    /** Every block that is not air, by packed position, as a save writes them. */
    public Map<BlockPos, BlockState> blocks() { return Map.copyOf(blocks); }

    public void m_46672_(BlockPos pos, Block changed) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.m_121945_(d);
            BlockState state = m_8055_(n);
            if (!state.m_60795_() && !state.m_60710_(this, n)) m_46953_(n, true, null);
        }
    }

    /** Breaks a block as vanilla does: level event 2001, drops if asked, and its fluid left behind. */
    public boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        FluidState fluid = state.m_60819_();
        // This stub only records the break sound, while vanilla raises level event 2001, which
        // clients turn into sound and particles, and skips it for fire blocks.
        m_5594_(null, pos, state.m_60827_().breakSound(), SoundSource.BLOCKS, 1.0F, 0.8F);
        if (drop) Block.m_49881_(state, this, pos, null, breaker, ItemStack.f_41583_);
        // Where a fluid is present this stub sets the same state back, so the block stays, while
        // vanilla sets the fluid's own block, so a waterlogged block becomes water.
        return m_7731_(pos, fluid.m_76178_() ? Blocks.f_50016_.m_49966_() : state, 3);
    }

    public void m_6801_(int breakerId, BlockPos pos, int progress) {
        if (progress < 0 || progress >= 10) breaking.remove(breakerId);
        else breaking.put(breakerId, new BreakProgress(pos, progress));
    }

    public Map<Integer, BreakProgress> breakingProgress() { return breaking; }

    public int m_6924_(Heightmap.Types type, int x, int z) {
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            BlockState state = m_8055_(new BlockPos(x, y, z));
            // Every type but WORLD_SURFACE uses the same test here, while vanilla's OCEAN_FLOOR
            // ignores fluids and MOTION_BLOCKING_NO_LEAVES skips leaves.
            boolean counts = type == Heightmap.Types.WORLD_SURFACE ? !state.m_60795_()
                    : !state.m_60812_(this, new BlockPos(x, y, z)).m_83281_() || !state.m_60819_().m_76178_();
            if (counts) return y + 1;
        }
        return m_141937_();
    }

    public boolean m_46855_(AABB box) {
        for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                BlockPos.m_274561_(Math.ceil(box.f_82291_) - 1, Math.ceil(box.f_82292_) - 1, Math.ceil(box.f_82293_) - 1)))
            if (!m_6425_(pos).m_76178_()) return true;
        return false;
    }

    /** Sky light reaches a cell when no block with a collision shape stands above it. */
    public boolean m_45527_(BlockPos pos) {
        if (!dimensionType.f_223549_()) return false;
        for (int y = pos.m_123342_() + 1; y < m_151558_(); y++) {
            BlockPos above = new BlockPos(pos.m_123341_(), y, pos.m_123343_());
            if (!m_8055_(above).m_60812_(this, above).m_83281_()) return false;
        }
        return true;
    }

    /** Light level 0..15 from the sky (no block light here): full by day (noon at 6000), 4 at night, 0 under cover. */
    public int m_46803_(BlockPos pos) {
        // Vanilla reads the light engine, where sky light also spreads sideways under overhangs
        // and weakens through some blocks, so a covered cell need not be 0.
        if (!m_45527_(pos)) return 0;
        double phase = Math.cos((dayTime - 6000L) % 24000L / 24000.0 * Math.PI * 2);
        int darken = (int) (11 * Math.max(0, Math.min(1, 0.5 - 2 * phase)));
        return 15 - darken;
    }

    /** Vanilla's brightness for a light level in a dimension with no ambient light. */
    public float brightness(BlockPos pos) {
        float f = m_46803_(pos) / 15.0F;
        return f / (4.0F - 3.0F * f);
    }

    // ---- collision ------------------------------------------------------------------------------

    public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        CollisionContext context = entity == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(entity);
        int x0 = (int) Math.floor(box.f_82288_ - 1.0E-7) - 1, x1 = (int) Math.floor(box.f_82291_ + 1.0E-7) + 1;
        int y0 = (int) Math.floor(box.f_82289_ - 1.0E-7) - 1, y1 = (int) Math.floor(box.f_82292_ + 1.0E-7) + 1;
        int z0 = (int) Math.floor(box.f_82290_ - 1.0E-7) - 1, z1 = (int) Math.floor(box.f_82293_ + 1.0E-7) + 1;
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    VoxelShape shape = m_8055_(pos).m_60742_(this, pos, context);
                    if (shape.m_83281_()) continue;
                    VoxelShape moved = shape.m_83216_(x, y, z);
                    for (AABB part : moved.m_83299_())
                        if (part.m_82381_(box)) {
                            shapes.add(moved);
                            break;
                        }
                }
        return shapes;
    }

    public boolean m_45756_(Entity entity, AABB box) {
        // Vanilla also fails when an entity with a hard collision box, such as a boat or shulker,
        // is in the box, while this stub checks blocks and the border only.
        return !m_186434_(entity, box).iterator().hasNext() && m_6857_().m_61935_(box);
    }

    public boolean m_45772_(AABB box) { return m_45756_(null, box); }

    public boolean m_45786_(Entity entity) { return m_45756_(entity, entity.m_20191_()); }

    /** No other living entity that blocks building stands in the shape. */
    public boolean m_5450_(Entity except, VoxelShape shape) {
        if (shape.m_83281_()) return true;
        for (Entity entity : entities.values()) {
            // Vanilla tests each entity's blocksBuilding flag, which also holds for some
            // non-living entities such as boats and minecarts, while this stub takes living
            // entities only.
            if (entity == except || entity.m_213877_() || !(entity instanceof net.minecraft.world.entity.LivingEntity)) continue;
            for (AABB box : shape.m_83299_()) if (box.m_82381_(entity.m_20191_())) return false;
        }
        return true;
    }

    // ---- entities -------------------------------------------------------------------------------

    public Collection<Entity> entityList() { return List.copyOf(entities.values()); }

    public Entity m_6815_(int id) { return entities.get(id); }

    public Entity entityByUuid(UUID id) { return byUuid.get(id); }

    /** Puts an entity into this level's lists, as the entity manager does on load or spawn. */
    protected void track(Entity entity) {
        entity.setLevel(this);
        entities.put(entity.m_19879_(), entity);
        byUuid.put(entity.m_20148_(), entity);
    }

    /** Takes a removed entity out of this level's lists. */
    public void onEntityRemoved(Entity entity) {
        if (entities.get(entity.m_19879_()) == entity) {
            entities.remove(entity.m_19879_());
            byUuid.remove(entity.m_20148_(), entity);
            entityLeft(entity);
        }
    }

    protected void entityLeft(Entity entity) {
    }

    public abstract boolean m_7967_(Entity entity);

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values())
            if (e != except && !e.m_213877_() && e.m_20191_().m_82381_(box) && (filter == null || filter.test(e))) out.add(e);
        return out;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values())
            if (type.isInstance(e) && !e.m_213877_() && e.m_20191_().m_82381_(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> e.m_6084_()); }

    public abstract List<? extends Player> m_6907_();

    public Player m_46003_(UUID id) {
        for (Player player : m_6907_()) if (player.m_20148_().equals(id)) return player;
        return null;
    }

    public void m_7605_(Entity entity, byte event) {
    }

    // ---- sounds and particles -------------------------------------------------------------------

    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // This stub only logs the sound, keeping the last 4096, while vanilla's server level sends
        // it to nearby players other than the excepted one.
        record(sounds, new SoundPlayed(gameTime, except, x, y, z, sound, source, volume, pitch));
    }

    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }

    public void m_7106_(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        // Vanilla's Level does nothing here and only the client spawns the particle, while this
        // stub logs each call on either side and drops the motion arguments.
        record(particles, new ParticleSent(gameTime, options, x, y, z, 0));
    }

    protected void recordParticles(ParticleOptions options, double x, double y, double z, int count) {
        record(particles, new ParticleSent(gameTime, options, x, y, z, count));
    }

    private static <T> void record(Deque<T> log, T entry) {
        if (log.size() >= EVENT_LOG) log.removeFirst();
        log.addLast(entry);
    }

    public List<SoundPlayed> sounds() { return List.copyOf(sounds); }

    public List<ParticleSent> particles() { return List.copyOf(particles); }

    // ---- explosions -----------------------------------------------------------------------------

    public Explosion m_254849_(Entity source, double x, double y, double z, float power, ExplosionInteraction interaction) {
        return m_254877_(source, null, null, x, y, z, power, false, interaction);
    }

    /** Maps the interaction to what the explosion does to blocks, fires Forge's start event, then explodes. */
    public Explosion m_254877_(Entity source, DamageSource damage, ExplosionDamageCalculator calculator, double x, double y,
                               double z, float power, boolean fire, ExplosionInteraction interaction) {
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case BLOCK -> destroyType(GameRules.f_254692_);
            case MOB -> m_46469_().m_46207_(GameRules.f_46132_) ? destroyType(GameRules.f_254629_) : Explosion.BlockInteraction.KEEP;
            case TNT -> destroyType(GameRules.f_254705_);
        };
        Explosion explosion = new Explosion(this, source, damage, calculator, x, y, z, power, fire, blocks);
        if (ForgeEventFactory.onExplosionStart(this, explosion)) return explosion;
        explosion.m_46061_();
        explosion.m_46075_(true);
        return explosion;
    }

    private Explosion.BlockInteraction destroyType(GameRules.Key<GameRules.BooleanValue> rule) {
        return m_46469_().m_46207_(rule) ? Explosion.BlockInteraction.DESTROY_WITH_DECAY : Explosion.BlockInteraction.DESTROY;
    }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }
}
