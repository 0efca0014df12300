/*
 * Plays a radio sound from the nearest engaged Alice on the client. At the end of each client tick
 * a sound that has stopped or turned invalid is finished and cleared; then, on every 20th counted
 * tick and only while none is playing, loaded entities are scanned for the closest live engaged
 * Alice within 64 blocks, and a Radio is started on it. Radio follows that entity each sound tick
 * and stops itself once the entity is gone, disengaged, in another level or past 68 blocks.
 */
package net.dorvavan.doomedsoldats.client;

import net.dorvavan.doomedsoldats.AliceEntity;
import net.dorvavan.doomedsoldats.SoldatsMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "doomedsoldats", value = Dist.CLIENT)
public final class AliceRadio {
    /**
     * At most one sound is held at a time; null means none is playing.
     */
    private static Radio playing;
    private static int scan;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft game = Minecraft.m_91087_();
        if (playing != null && (!playing.valid() || playing.m_7801_())) {
            playing.finish();
            playing = null;
        }
        // Because of short-circuit order, the counter advances only while a level and player exist
        // and the game is unpaused.
        if (game.f_91073_ == null || game.f_91074_ == null || game.m_91104_() || ++scan % 20 != 0 || playing != null) return;
        AliceEntity nearest = null;
        // Squared distances are compared, so 64 blocks becomes 4096.
        double best = 64.0 * 64.0;
        for (Entity entity : game.f_91073_.m_104735_()) if (entity instanceof AliceEntity alice && alice.m_6084_() && alice.engaged() && alice.m_20280_(game.f_91074_) < best) {
            nearest = alice;
            best = alice.m_20280_(game.f_91074_);
        }
        if (nearest != null) {
            playing = new Radio(nearest);
            game.m_91106_().m_120367_(playing);
        }
    }

    private static final class Radio extends AbstractTickableSoundInstance {
        private final AliceEntity alice;

        Radio(AliceEntity alice) {
            super(SoldatsMod.ALICE_RADIO.get(), SoundSource.RECORDS, RandomSource.m_216327_());
            this.alice = alice;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 0.80F;
            follow();
        }

        boolean valid() {
            Minecraft game = Minecraft.m_91087_();
            // The 68-block limit is wider than the 64-block start range, so a sound started near
            // the edge is not cut by small moves.
            return alice.m_6084_() && !alice.m_213877_() && alice.engaged() && game.f_91073_ == alice.m_9236_() && game.f_91074_ != null && alice.m_20280_(game.f_91074_) < 68.0 * 68.0;
        }

        private void follow() {
            f_119575_ = alice.m_20185_();
            // The source sits 1.5 blocks above the entity's position.
            f_119576_ = alice.m_20186_() + 1.5;
            f_119577_ = alice.m_20189_();
        }

        @Override public void m_7788_() { if (!valid()) finish(); else follow(); }
        void finish() { m_119609_(); }
    }
}
