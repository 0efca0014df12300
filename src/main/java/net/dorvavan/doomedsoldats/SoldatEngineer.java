/*
 * Decides what a soldier should do when he is stuck while chasing a player, and then does it:
 * scoop up a water or lava source, set a single building block, raise a ladder, or take a detour.
 * tick runs every tick; it tracks movement and, when no job is running, picks the first of these
 * options that fits. begin starts the animation for a job. events then equips items and does the
 * scoop or placement at the animation's marked ticks, and finished chains the next action. The
 * job, the ladder fields, the tried cooldown map and the block and ladder stock are shared by all
 * these steps, and save and load persist only the stock.
 */
package net.dorvavan.doomedsoldats;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BucketPickup;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.ForgeEventFactory;

// Lets a soldier scoop up fluids, build up with blocks and raise ladders
// when he cannot otherwise reach his target.
final class SoldatEngineer {
    // Fake player used to post bucket events on the soldier's behalf.
    private static final GameProfile BUCKET_USER = new GameProfile(UUID.nameUUIDFromBytes("doomedsoldats:bucket"
            .getBytes(StandardCharsets.UTF_8)), "Soldat");

    /**
     * Each kind of work maps to its own starting action in begin.
     */
    private enum Work { SCOOP, BLOCK, LADDER }
    /**
     * placed is the state to set for BLOCK and LADDER jobs; SCOOP jobs carry null, which place
     * turns down.
     */
    private record Job(Work work, BlockPos pos, BlockState placed) {}

    private final SoldatEntity soldier;
    /**
     * Set by begin and cleared by finished; events does scoop or place work only while it is
     * non-null.
     */
    private Job job;
    // Building stock, spent as it is placed.
    private int blocks = 16;
    private int ladders = 12;
    /**
     * Tick before which tick will not plan again: 20 ticks after each planning pass, 15 after
     * cancel, 5 after a job has finished.
     */
    private int nextPlan;
    /**
     * lastMoved and previous mark when and where the soldier last moved more than 0.7 blocks,
     * which is how being stuck is measured.
     */
    private int lastMoved;
    private Vec3 previous;
    /**
     * Detour target and the tick at which the detour gives up, set by alternate.
     */
    private Vec3 alternate;
    private int alternateUntil;
    /**
     * All three stay set for a whole ladder climb; a non-null ladderBase means a climb is active.
     */
    private BlockPos ladderBase;
    private BlockPos ladderExit;
    private Direction ladderWall;
    /**
     * Position mapped to the tick until which it is skipped; expired entries are dropped at the
     * start of each planning pass.
     */
    private final Map<BlockPos, Integer> tried = new HashMap<>();

    SoldatEngineer(SoldatEntity soldier) {
        this.soldier = soldier;
    }

    int blocks() {
        return blocks;
    }

    int ladders() {
        return ladders;
    }

    /**
     * Squad mates check this in tick so that only one of them engineers at a time.
     */
    boolean busy() {
        return job != null || ladderBase != null;
    }

    /**
     * Only the stock is written; the job, ladder and detour state are not.
     */
    void save(CompoundTag tag) {
        tag.m_128405_("BuildingBlocks", blocks);
        tag.m_128405_("Ladders", ladders);
    }

    void load(CompoundTag tag) {
        // Missing values fall back to a full stock.
        blocks = tag.m_128441_("BuildingBlocks") ? Math.max(0, Math.min(16, tag.m_128451_("BuildingBlocks"))) : 16;
        // Stored values are clamped, so a stored 20 loads as 12 ladders and a stored -3 loads as
        // 0.
        ladders = tag.m_128441_("Ladders") ? Math.max(0, Math.min(12, tag.m_128451_("Ladders"))) : 12;
    }

    /**
     * Drops the current job, climb and detour, and holds off planning for 15 ticks.
     */
    void cancel() {
        job = null;
        ladderBase = null;
        alternate = null;
        nextPlan = soldier.f_19797_ + 15;
    }

    // Water and lava are the fluids the soldier deals with.
    static boolean manageable(FluidState fluid) {
        return fluid.m_205070_(FluidTags.f_13131_) || fluid.m_205070_(FluidTags.f_13132_);
    }

    /**
     * Every check must pass: edits are refused while PraetorDeployment is active, when the mining
     * config is off, or when the Forge mob-griefing or entity-destroy hooks reject the soldier.
     */
    private boolean canEdit(BlockPos pos) {
        if (PraetorDeployment.active(soldier)) return false;
        Level level = soldier.m_9236_();
        return SoldatConfig.MINING.get() && level.m_46805_(pos) && level.m_6857_().m_61937_(pos)
                && ForgeEventFactory.getMobGriefingEvent(level, soldier)
                && !level.m_8055_(pos).m_155947_() && level.m_8055_(pos).m_60800_(level, pos) >= 0
                && level.m_8055_(pos).canEntityDestroy(level, pos, soldier)
                && ForgeEventFactory.onEntityDestroyBlock(soldier, pos, level.m_8055_(pos));
    }

    /**
     * With fluid set, the ray stops at source fluids, so a scoop target counts as seen when the
     * ray hits that exact fluid block.
     */
    private boolean withinReach(BlockPos pos, boolean fluid) {
        Vec3 center = Vec3.m_82512_(pos);
        // 12.25 is 3.5 squared, so anything more than 3.5 blocks from the eyes is out of reach.
        if (soldier.m_146892_().m_82557_(center) > 12.25) return false;
        // And nothing laid between the soldier and what he means to touch.
        BlockHitResult seen = soldier.m_9236_().m_45547_(new ClipContext(soldier.m_146892_(), center,
                ClipContext.Block.COLLIDER, fluid ? ClipContext.Fluid.SOURCE_ONLY : ClipContext.Fluid.NONE, soldier));
        return seen.m_6662_() == HitResult.Type.MISS || seen.m_82425_().equals(pos);
    }

    /**
     * Returns true when a detour, a climb, a started job or a running job took over the soldier
     * this tick.
     */
    boolean tick(ServerPlayer target, boolean sees) {
        // Track when the soldier last moved a meaningful distance.
        if (previous == null || soldier.m_20182_().m_82557_(previous) > 0.7 * 0.7) {
            previous = soldier.m_20182_();
            lastMoved = soldier.f_19797_;
        }
        // Planning runs only when there is no job and the current action is not an engineering
        // one; CLIMB is let through so the climb can keep going.
        if (job == null && (!soldier.action().engineering() || soldier.action() == SoldatAction.CLIMB)) {
            // An active climb always comes before any new plan.
            if (ladderBase != null) return climb(target);
            if (alternate != null) {
                // Follow the detour until it times out, is reached, or the target comes into sight.
                if (soldier.f_19797_ < alternateUntil && !(soldier.m_20238_(alternate) < 2.25) && !sees) {
                    soldier.idleAction(SoldatAction.RUN);
                    soldier.m_6858_(true);
                    return true;
                }
                alternate = null;
            }
            if (!soldier.m_20096_() || soldier.traversal.charging() || soldier.traversal.flying()
                    || soldier.knifeDrawn() || soldier.equipment() != 0 || soldier.action().oneShot
                    || soldier.breachJob != null || soldier.f_19797_ < nextPlan) return false;
            // A visible target within two blocks of height and 32 blocks away (1024 squared) is
            // not worth engineering for.
            if (sees && Math.abs(soldier.m_20186_() - target.m_20186_()) < 2 && soldier.m_20280_(target) < 1024) return false;
            // Set before the remaining checks, so a pass that finds nothing still waits 20 ticks.
            nextPlan = soldier.f_19797_ + 20;
            // Only one squad member engineers at a time.
            if (SoldatTactics.squad(soldier).stream().anyMatch(mate -> mate != soldier && mate.engineer.busy())) return false;
            Path direct = soldier.m_21573_().m_7864_(target.m_20183_(), 0);
            // A complete path to the target means there is nothing to engineer.
            if (direct != null && direct.m_77403_()) return false;
            // Only engineer once the soldier has been stuck for a while.
            if (soldier.f_19797_ - lastMoved < 20) return false;
            tried.entrySet().removeIf(attempt -> attempt.getValue() < soldier.f_19797_);
            // Horizontal unit direction toward the target, used to skip sources behind the soldier
            // and to pick the side for a block.
            Vec3 pursuit = target.m_20182_().m_82546_(soldier.m_20182_()).m_82542_(1, 0, 1).m_82541_();
            BlockPos source = null;
            double nearest = Double.MAX_VALUE;
            // Scans a 7 by 4 by 7 box, which is 196 positions, from one below the feet to two
            // above.
            for (BlockPos candidate : BlockPos.m_121940_(soldier.m_20183_().m_7918_(-3, -1, -3), soldier.m_20183_().m_7918_(3, 2, 3))) {
                FluidState fluid = soldier.m_9236_().m_6425_(candidate);
                Vec3 offset = Vec3.m_82512_(candidate).m_82546_(soldier.m_20182_());
                // A dot product below -0.5 means the source lies behind the soldier, so it is
                // skipped; of the rest, the one with the smallest squared distance wins.
                if (manageable(fluid) && fluid.m_76170_() && !(offset.m_82526_(pursuit) < -0.5)
                        && !tried.containsKey(candidate) && withinReach(candidate, true) && canEdit(candidate)
                        && soldier.m_9236_().m_8055_(candidate).m_60734_() instanceof BucketPickup && offset.m_82556_() < nearest) {
                    nearest = offset.m_82556_();
                    source = candidate.m_7949_();
                }
            }
            if (source != null) {
                begin(new Job(Work.SCOOP, source, null));
                return true;
            }
            // Put up a ladder when the target is well above.
            if (target.m_20186_() > soldier.m_20186_() + 2 && ladders > 0 && ladder(target)) {
                return true;
            }
            if (blocks > 0) {
                Direction side = Direction.m_122366_(pursuit.f_82479_, 0, pursuit.f_82481_);
                BlockPos wall = soldier.m_20183_().m_121945_(side);
                // The default slot is the block below the one in front, to fill a gap or a fluid
                // at foot level.
                BlockPos slot = wall.m_7495_();
                // Build a step up in front when the target is higher and the block below it can hold one.
                if (target.m_20186_() > soldier.m_20186_() + 1
                        && soldier.m_9236_().m_8055_(wall.m_7495_()).m_60783_(soldier.m_9236_(), wall.m_7495_(), Direction.UP)) {
                    // The slot is raised to the block in front when the target is more than one
                    // block up and the block below can support it, so the new block becomes a
                    // step.
                    slot = wall;
                }
                BlockState old = soldier.m_9236_().m_8055_(slot);
                Vec3 cell = Vec3.m_82539_(slot.m_7494_());
                // The soldier's box, moved to stand on the new block, must be free and not
                // dangerous, or no block is placed.
                AABB body = soldier.m_20191_().m_82383_(cell.m_82546_(soldier.m_20182_()));
                if (!tried.containsKey(slot) && (old.m_60795_() || manageable(old.m_60819_())) && canEdit(slot)
                        && withinReach(slot, false) && soldier.m_9236_().m_45772_(body)
                        && !soldier.m_9236_().m_46855_(body) && !SoldatBreaching.dangerous(soldier.m_9236_(), cell)) {
                    begin(new Job(Work.BLOCK, slot, Blocks.f_50652_.m_49966_()));
                    return true;
                }
            }
            // A detour comes last, after 60 ticks without movement and only while breachRetry is
            // positive.
            if (soldier.f_19797_ - lastMoved > 60 && soldier.breachRetry > 0) {
                return alternate(target);
            }
            return false;
        }
        // Turns the soldier toward the job's block while the job is running.
        if (job != null) soldier.facePoint(Vec3.m_82512_(job.pos()), 25);
        // The work belongs to the animation, so nothing else moves the body.
        soldier.m_21573_().m_26573_();
        ((SoldatTactics.CombatMoveControl) soldier.m_21566_()).halt();
        // Holds the soldier in place on the ladder while a rung is being set.
        if (ladderBase != null && soldier.m_6147_()) soldier.m_20256_(Vec3.f_82478_);
        soldier.tickAction((ServerLevel) soldier.m_9236_(), target, false);
        return true;
    }

    /**
     * Stops navigation and clears maneuvers first so that nothing moves the soldier during the
     * animation; ladder work opens with LADDER_EXTEND when BASED_RIFLE is set.
     */
    private void begin(Job next) {
        job = next;
        soldier.m_21573_().m_26573_();
        soldier.maneuver.clear();
        soldier.startAction(switch (next.work()) {
            case SCOOP -> SoldatAction.BUCKET_DRAW;
            case BLOCK -> SoldatAction.BUILD;
            case LADDER -> SoldatKit.BASED_RIFLE.isSet(soldier.equipment()) ? SoldatAction.LADDER_EXTEND : SoldatAction.LADDER_PLACE;
        });
    }

    // Looks for a wall to raise a ladder against, with a standable exit no higher than the target.
    private boolean ladder(ServerPlayer target) {
        for (Direction wall : Direction.Plane.HORIZONTAL) {
            BlockPos base = soldier.m_20183_();
            // Heights run from 2 up to the lesser of 10 and the ladder stock, so with 3 ladders
            // only heights 2 and 3 are tried; the first side and height that fit win.
            for (int height = 2; height <= Math.min(10, ladders); height++) {
                BlockPos exit = base.m_121945_(wall).m_6630_(height);
                // The exit must be standable and no more than one block above the target's feet.
                if (!SoldatBreaching.standing(soldier, exit) || exit.m_123342_() > target.m_20186_() + 1) continue;
                boolean clear = true;
                // Every rung from the base up to just below the exit must be air or a ladder, must
                // be able to hold a ladder facing away from the wall, and must be editable.
                for (int y = 0; y < height; y++) {
                    BlockPos rung = base.m_6630_(y);
                    BlockState state = Blocks.f_50155_.m_49966_().m_61124_(net.minecraft.world.level.block.LadderBlock.f_54337_, wall.m_122424_());
                    if (!(soldier.m_9236_().m_8055_(rung).m_60795_() || soldier.m_9236_().m_8055_(rung).m_60713_(Blocks.f_50155_))
                            || !state.m_60710_(soldier.m_9236_(), rung) || !canEdit(rung)) {
                        clear = false;
                        break;
                    }
                }
                if (clear) {
                    ladderBase = base.m_7949_();
                    ladderExit = exit;
                    ladderWall = wall;
                    // Only the bottom rung is set here; climb sets the rest one at a time.
                    begin(new Job(Work.LADDER, base, Blocks.f_50155_.m_49966_().m_61124_(net.minecraft.world.level.block.LadderBlock.f_54337_, wall.m_122424_())));
                    return true;
                }
            }
        }
        return false;
    }

    private boolean climb(ServerPlayer target) {
        // Reaching the exit height on solid ground ends the climb and slings the rifle back.
        if (soldier.m_20096_() && soldier.m_20186_() >= ladderExit.m_123342_() - 0.1) {
            ladderBase = null;
            soldier.startAction(SoldatAction.RIFLE_UNSLING);
            return false;
        }
        // Drifting more than 1.3 blocks horizontally from the base column also ends the climb.
        if (soldier.m_20182_().m_82546_(Vec3.m_82539_(ladderBase)).m_165925_() > 1.3 * 1.3) {
            ladderBase = null;
            return false;
        }
        // While below the exit, place the next rung above if it is missing.
        if (soldier.m_20186_() < ladderExit.m_123342_() - 0.25) {
            // The next rung is one above the feet, capped at one below the exit; feet at 64.3 with
            // the exit at 68 give min(67, 65) = 65.
            int rungY = Math.min(ladderExit.m_123342_() - 1, (int) Math.floor(soldier.m_20186_()) + 1);
            BlockPos rung = new BlockPos(ladderBase.m_123341_(), rungY, ladderBase.m_123343_());
            if (!soldier.m_9236_().m_8055_(rung).m_60713_(Blocks.f_50155_)) {
                // Without stock or edit rights the climb is dropped rather than left hanging.
                if (ladders > 0 && canEdit(rung)) {
                    begin(new Job(Work.LADDER, rung, Blocks.f_50155_.m_49966_().m_61124_(net.minecraft.world.level.block.LadderBlock.f_54337_, ladderWall.m_122424_())));
                    return true;
                }
                ladderBase = null;
                return false;
            }
        }
        soldier.m_21573_().m_26573_();
        soldier.idleAction(SoldatAction.CLIMB);
        Vec3 face = Vec3.m_82528_(ladderWall.m_122436_());
        // Looks three blocks toward the wall and 1.5 blocks up, so the soldier faces the ladder.
        soldier.facePoint(soldier.m_20182_().m_82549_(face.m_82490_(3)).m_82520_(0, 1.5, 0), 25);
        if (soldier.m_20186_() >= ladderExit.m_123342_() - 0.25) {
            Vec3 toTop = Vec3.m_82539_(ladderExit).m_82546_(soldier.m_20182_()).m_82542_(1, 0, 1);
            // Near the top, horizontal speed toward the exit is capped at 0.2.
            if (toTop.m_82553_() > 0.2) toTop = toTop.m_82541_().m_82490_(0.2);
            // Step over the rim slowly, with little upward speed, so the climb does not end in a hop.
            soldier.m_20334_(toTop.f_82479_, soldier.m_20186_() < ladderExit.m_123342_() + 0.04 ? 0.12 : Math.min(0, soldier.m_20184_().f_82480_), toTop.f_82481_);
        } else {
            // Being neither on the ladder nor on the ground means he has fallen off, so the climb
            // ends.
            if (!soldier.m_6147_() && !soldier.m_20096_()) {
                ladderBase = null;
                return false;
            }
            // Climbs at 0.2 upward with a slight push into the wall.
            soldier.m_20334_(face.f_82479_ * 0.035, 0.2, face.f_82481_ * 0.035);
        }
        soldier.f_19789_ = 0;
        return true;
    }

    /**
     * Item equip and return events are handled always; scoop and place events only while a job
     * exists.
     */
    void events(int tick) {
        if (soldier.event("bucket_take", tick)) soldier.equipment(SoldatKit.BUCKET, true);
        if (soldier.event("block_take", tick)) soldier.equipment(SoldatKit.BLOCK, true);
        if (soldier.event("ladder_take", tick)) soldier.equipment(SoldatKit.LADDER, true);
        if (soldier.event("engineer_return", tick)) {
            soldier.equipment(SoldatKit.BUCKET, false);
            soldier.equipment(SoldatKit.BLOCK, false);
            soldier.equipment(SoldatKit.LADDER, false);
        }
        if (job == null) return;
        if (soldier.event("scoop", tick)) {
            boolean scooped = scoop(job.pos());
            // The position is skipped for 60 ticks after a scoop and for 200 after a failed one.
            tried.put(job.pos(), soldier.f_19797_ + (scooped ? 60 : 200));
        }
        if (soldier.event("place", tick)) {
            boolean set = place(job.pos(), job.placed());
            if (set) {
                soldier.equipment(SoldatKit.BLOCK, false);
                soldier.equipment(SoldatKit.LADDER, false);
            } else {
                // A failed placement ends any climb and skips that position for 200 ticks.
                ladderBase = null;
                tried.put(job.pos(), soldier.f_19797_ + 200);
            }
        }
    }

    /**
     * Checks edit rights, reach and the fluid again at the moment of the scoop, since the world
     * may have changed since planning.
     */
    boolean scoop(BlockPos pos) {
        if (!canEdit(pos) || !withinReach(pos, true)) return false;
        ServerLevel level = (ServerLevel) soldier.m_9236_();
        BlockState state = level.m_8055_(pos);
        if (!manageable(state.m_60819_()) || !state.m_60819_().m_76170_()
                || !(state.m_60734_() instanceof BucketPickup pickup)) return false;
        // Post a bucket fill event so other mods can veto or handle the scoop.
        var actor = FakePlayerFactory.get(level, BUCKET_USER);
        actor.m_146884_(soldier.m_20182_());
        var event = new net.minecraftforge.event.entity.player.FillBucketEvent(actor,
                new ItemStack(Items.f_42446_), level, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        // A cancelled event or a DENY result stops the scoop.
        if (MinecraftForge.EVENT_BUS.post(event) || event.getResult() == net.minecraftforge.eventbus.api.Event.Result.DENY) return false;
        if (event.getResult() == net.minecraftforge.eventbus.api.Event.Result.ALLOW) {
            // Another handler took care of it; it only counts if the source is gone.
            return !level.m_6425_(pos).m_76170_();
        }
        ItemStack drawn = pickup.m_142598_(level, pos, state);
        // An empty stack from the pickup means nothing was taken.
        if (drawn.m_41619_()) return false;
        soldier.sound(state.m_60819_().m_205070_(FluidTags.f_13132_) ? SoundEvents.f_11783_ : SoundEvents.f_11781_, 0.9f, 1.25f);
        return true;
    }

    /**
     * The stock is spent only after the block is set and the Forge place event allows it.
     */
    boolean place(BlockPos pos, BlockState state) {
        if (state == null || !canEdit(pos) || !withinReach(pos, false) || !state.m_60710_(soldier.m_9236_(), pos)) return false;
        ServerLevel level = (ServerLevel) soldier.m_9236_();
        BlockState old = level.m_8055_(pos);
        if (!old.m_60795_() && !manageable(old.m_60819_())) return false;
        boolean rung = state.m_60713_(Blocks.f_50155_);
        // Only a ladder or the building block is accepted, and only while the matching stock is
        // above zero.
        if (!rung && !state.m_60713_(Blocks.f_50652_) || (rung ? ladders : blocks) <= 0) return false;
        VoxelShape space = state.m_60812_(level, pos).m_83216_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        // The new block's shape, moved to pos, must not be obstructed.
        if (!level.m_5450_(soldier, space)) return false;
        // The snapshot is taken before the block is set so that a vetoed place event can restore
        // the old block.
        net.minecraftforge.common.util.BlockSnapshot snapshot = net.minecraftforge.common.util.BlockSnapshot.create(level.m_46472_(), level, pos);
        if (!level.m_7731_(pos, state, 18)) return false;
        if (ForgeEventFactory.onBlockPlace(soldier, snapshot, Direction.UP)) {
            snapshot.restore(true, false);
            return false;
        }
        level.m_46672_(pos, state.m_60734_());
        if (rung) ladders--;
        else blocks--;
        soldier.sound(state.getSoundType(level, pos, soldier).m_56777_(), 0.8f, 1.1f);
        return true;
    }

    /**
     * The scoop runs draw, then scoop, then stow, and the job is cleared before stowing.
     */
    void finished(SoldatAction action) {
        if (action == SoldatAction.BUCKET_DRAW && job != null) {
            soldier.startAction(SoldatAction.BUCKET_SCOOP);
            return;
        }
        if (action == SoldatAction.BUCKET_SCOOP) {
            job = null;
            soldier.startAction(SoldatAction.BUCKET_STOW);
            return;
        }
        // Any other finished action ends the job.
        job = null;
        // A placed rung of an active ladder leads straight into climbing.
        if (ladderBase != null && (action == SoldatAction.LADDER_PLACE || action == SoldatAction.LADDER_EXTEND)) {
            soldier.idleAction(SoldatAction.CLIMB);
            return;
        }
        // Any held engineering item is put away before the soldier goes back to aiming.
        if (soldier.equipment() != 0) {
            soldier.startAction(soldier.equipmentReturn());
            return;
        }
        soldier.idleAction(SoldatAction.AIM);
        nextPlan = soldier.f_19797_ + 5;
    }

    // Paths to the reachable spot on a ring around the soldier that best closes on the target.
    private boolean alternate(ServerPlayer target) {
        double score = Double.MAX_VALUE;
        Path route = null;
        // Twelve points, one every 30 degrees on a seven-block ring at the soldier's height.
        for (int arc = 0; arc < 12; arc++) {
            double angle = arc * Math.PI / 6;
            BlockPos point = BlockPos.m_274561_(soldier.m_20185_() + Math.cos(angle) * 7, soldier.m_20186_(), soldier.m_20189_() + Math.sin(angle) * 7);
            if (tried.containsKey(point) || !SoldatBreaching.standing(soldier, point)
                    || SoldatBreaching.dangerous(soldier.m_9236_(), Vec3.m_82539_(point))) continue;
            Path path = soldier.m_21573_().m_7864_(point, 0);
            if (path == null || !path.m_77403_()) continue;
            // Score is distance to the target plus 0.1 per path node; a point 10 blocks away with
            // an 8-node path scores 10.8, and the lowest score wins.
            double value = Vec3.m_82539_(point).m_82554_(target.m_20182_()) + path.m_77398_() * 0.1;
            if (value < score) {
                score = value;
                route = path;
            }
        }
        if (route == null) return false;
        alternate = Vec3.m_82539_(route.m_77406_());
        alternateUntil = soldier.f_19797_ + 100;
        // The start and the end of the detour are both skipped for 400 ticks, so the next detour
        // goes somewhere else.
        tried.put(soldier.m_20183_(), soldier.f_19797_ + 400);
        tried.put(route.m_77406_(), soldier.f_19797_ + 400);
        // Walks the chosen route at speed 1.2; tick follows it for up to 100 ticks.
        soldier.m_21573_().m_26536_(route, 1.2);
        return true;
    }

}
