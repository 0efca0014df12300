// The start: the host's part of a single-player game with doomedsoldats and its companion loaded. A flat stone
// world, one survival player whose run is active just below the 25% milestone, server and client run together
// for N ticks, and a timeline of what the HUD draws, what comes and goes, the sounds the client starts, and the
// player's health. The player stands still under Resistance V, so the soldiers' fire does not end the run and
// the whole stage can be watched.
// Arguments: ticks (default 1500), then optionally "creative" (the player in creative) or "inactive" (the run
// not active), in which cases nothing starts, or "vulnerable" (no Resistance: the soldiers win the fight).
package example;

import java.util.Map;
import java.util.TreeMap;
import net.dorvavan.doomedmatu.capability.DoomedCapability;
import net.dorvavan.doomedmatu.capability.DoomedData;
import net.dorvavan.doomedmatu.transform.GrowthSpurtScheduler;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import standin.Game;

public final class SinglePlayer {
    public static void main(String[] args) {
        int ticks = args.length > 0 ? Integer.parseInt(args[0]) : 1500;
        String variant = args.length > 1 ? args[1] : "";
        Game game = Game.start(Dist.CLIENT, "net.dorvavan.doomedmatu.DoomedMatu", "net.dorvavan.doomedsoldats.SoldatsMod");
        try {
            ServerLevel level = game.overworld();
            game.flatWorld(level, 48, Blocks.f_50069_.m_49966_());
            GameType mode = variant.equals("creative") ? GameType.CREATIVE : GameType.SURVIVAL;
            ServerPlayer player = game.login("Player", level, new Vec3(0.5, 0.0, 0.5), mode);
            DoomedData run = player.getCapability(DoomedCapability.DOOMED).orElse(null);
            // The integer division rounds the milestone down, and the start sits 20 progress ticks
            // below it; with a maximum of 8000 the milestone is 2000 and progress starts at 1980.
            run.setProgressTicks(GrowthSpurtScheduler.maxProgressTicks() / 4 - 20);
            run.setActive(!variant.equals("inactive"));
            // The duration of Integer.MAX_VALUE keeps the effect from running out during any run
            // length. Amplifier 4 is level V.
            if (!variant.equals("vulnerable")) player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, Integer.MAX_VALUE, 4));
            System.out.printf("tick    0  %s in %s%s, health %.1f, run %s at %d of %d ticks (25%% at %d)%n",
                    player.m_36316_().getName(), mode, player.m_21023_(MobEffects.f_19606_) ? " with Resistance V" : "",
                    player.m_21223_(), run.isActive() ? "active" : "inactive",
                    run.getProgressTicks(), GrowthSpurtScheduler.maxProgressTicks(), GrowthSpurtScheduler.maxProgressTicks() / 4);
            String hud = "";
            float health = player.m_21223_();
            Map<Integer, Entity> seen = new TreeMap<>();
            Map<String, Integer> launched = new TreeMap<>();
            int heard = 0;
            for (int tick = 1; tick <= ticks; tick++) {
                game.tick();
                // All HUD texts of the last frame are joined in draw order, so one string stands
                // for the whole HUD.
                String shown = String.join(" | ", game.client().lastFrame().gui().texts().stream().map(GuiGraphics.Text::text).toList());
                // A change is printed only when text appears on an empty HUD, when the HUD clears,
                // or on a multiple of 100 ticks. A countdown that changes every tick is therefore
                // sampled, and changes in between are not printed.
                if (!shown.equals(hud) && (hud.isEmpty() || shown.isEmpty() || tick % 100 == 0))
                    line(tick, shown.isEmpty() ? "HUD cleared" : "HUD \"" + shown + "\"");
                hud = shown;
                Map<Integer, Entity> now = new TreeMap<>();
                // Keyed by entity id in a TreeMap, so new and removed entities print in id order.
                // The player and entities that are not alive are left out.
                for (Entity entity : level.entityList()) if (entity != player && entity.m_6084_()) now.put(entity.m_19879_(), entity);
                for (Entity entity : now.values()) {
                    if (seen.containsKey(entity.m_19879_())) continue;
                    // Projectiles are only counted per type, not printed one by one, and their
                    // removal is never reported.
                    if (entity instanceof Projectile) launched.merge(type(entity), 1, Integer::sum);
                    else line(tick, String.format("+ %s #%d, %.1f blocks away, %.1f up", type(entity), entity.m_19879_(),
                            Math.hypot(entity.m_20185_() - player.m_20185_(), entity.m_20189_() - player.m_20189_()),
                            entity.m_20186_() - player.m_20186_()));
                }
                // Removal is judged against the previous tick's set, so an entity that dies or
                // leaves shows once, on the first tick it is missing.
                for (Entity entity : seen.values())
                    if (!now.containsKey(entity.m_19879_()) && !(entity instanceof Projectile))
                        line(tick, "- " + type(entity) + " #" + entity.m_19879_());
                seen = now;
                // The projectile counts are flushed every 100 ticks and on the last tick, so the
                // final partial period is not lost.
                if ((tick % 100 == 0 || tick == ticks) && !launched.isEmpty()) {
                    line(tick, "launched since the last such line: " + launched);
                    launched.clear();
                }
                Map<String, Integer> started = new TreeMap<>();
                var played = game.client().minecraft().m_91106_().played();
                // heard indexes the client's played list across ticks, so each sound is counted
                // once, on the tick it first appears.
                for (; heard < played.size(); heard++) started.merge(played.get(heard).sound().toString(), 1, Integer::sum);
                if (!started.isEmpty()) line(tick, "sounds started: " + started);
                // The assignment inside the format call stores the new health, so each change
                // prints only once.
                if (player.m_21223_() != health) line(tick, String.format("health %.1f", health = player.m_21223_()));
            }
        } finally {
            // The game is stopped even when a tick throws.
            game.stop();
        }
    }

    private static String type(Entity entity) { return entity.m_6095_().id().m_135815_(); }

    private static void line(int tick, String what) { System.out.printf("tick %4d  %s%n", tick, what); }
}
