/*
 * Plays positional sounds for rifts and gas grenades on the client, keyed by entity UUID so each
 * entity gets its sounds only once. On each client tick's END phase it first resets everything if
 * the level has changed, then drops entries whose entity reports m_213877_, then scans every
 * entity in the level. Each rift gets a Portal, which sequences open, sustain and close voices by
 * rift age. Each grenade whose cloud() is true gets one gas voice. Every Voice then updates
 * itself, follows its owner's position and ends by its cue's rules.
 */
package net.dorvavan.doomedsoldats.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.dorvavan.doomedsoldats.RiftEntity;
import net.dorvavan.doomedsoldats.SoldatGrenade;
import net.dorvavan.doomedsoldats.SoldatsMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
    modid = "doomedsoldats", value = Dist.CLIENT)
public final class SoldatAmbientAudio {
  private static final Map<UUID, Portal> PORTALS = new HashMap<>();
  private static final Map<UUID, Voice> GAS = new HashMap<>();
  private static ClientLevel world;

  @SubscribeEvent public static void tick(
      TickEvent.ClientTickEvent event) {
    if (event.phase != TickEvent.Phase.END) {
      return;
    }
    var game = Minecraft.m_91087_();
    // A level change, including a change to null, ends every voice from the old level before the
    // maps are cleared, so no sound outlives that level.
    if (game.f_91073_ != world) {
      PORTALS.values().forEach(Portal::stop);
      GAS.values().forEach(Voice::finish);
      PORTALS.clear();
      GAS.clear();
      world = game.f_91073_;
    }
    if (world == null) {
      return;
    }
    PORTALS.values().removeIf(p -> p.rift.m_213877_());
    // A gas entry is removed only when its grenade is, so a voice that ended after its run stays
    // in the map and is not replayed.
    GAS.entrySet().removeIf(e -> e.getValue().owner.m_213877_());
    for (Entity entity : world.m_104735_()) {
      if (entity instanceof RiftEntity rift) {
        PORTALS.computeIfAbsent(rift.m_20148_(), id -> new Portal(rift)).tick();
      } else if (entity instanceof SoldatGrenade grenade && grenade.cloud()) {
        GAS.computeIfAbsent(grenade.m_20148_(), id -> play(
            grenade, SoldatsMod.GAS_HISS.get(), Cue.GAS));
      }
    }
  }

  /**
   * Builds a voice and hands it to m_120367_ of the client's m_91106_. It returns the voice so
   * callers can end it later.
   */
  private static Voice play(Entity owner, SoundEvent sound, Cue cue) {
    var voice = new Voice(owner, sound, cue);
    Minecraft.m_91087_().m_91106_().m_120367_(voice);
    return voice;
  }

  private static final class Portal {
    final RiftEntity rift;
    Voice opening, sustain, closing;
    /**
     * Stays true until the end of the first tick, so the opening sound can start only on the first
     * tick the rift is seen.
     */
    boolean first = true;

    Portal(RiftEntity rift) {
      this.rift = rift;
    }

    void tick() {
      int age = rift.age();
      // A rift first seen past age 6, for example at age 20 after a late join, never plays its
      // opening. The first flag is cleared either way.
      if (first && age <= 6) {
        opening = play(rift, SoldatsMod.RIFT_OPEN.get(), Cue.OPEN);
      }
      first = false;
      // Each later voice starts once. The sustain voice keeps its field after it ends at age 66,
      // so it is not restarted, and a rift first seen at age 70 gets only the close.
      if (age >= 16 && age < 66 && sustain == null) {
        sustain = play(rift, SoldatsMod.RIFT_SUSTAIN.get(), Cue.SUSTAIN);
      }
      if (age >= 66 && closing == null) {
        closing = play(rift, SoldatsMod.RIFT_CLOSE.get(), Cue.CLOSE);
      }
    }

    void stop() {
      if (opening != null) opening.finish();
      if (sustain != null) sustain.finish();
      if (closing != null) closing.finish();
    }
  }

  private enum Cue { OPEN, SUSTAIN, CLOSE, GAS }

  private static final class Voice extends AbstractTickableSoundInstance {
    final Entity owner;
    final Cue cue;
    int elapsed;

    Voice(Entity owner, SoundEvent sound, Cue cue) {
      super(sound, SoundSource.HOSTILE, RandomSource.m_216327_());
      this.owner = owner;
      this.cue = cue;
      f_119575_ = owner.m_20185_();
      f_119576_ = owner.m_20186_();
      f_119577_ = owner.m_20189_();
      // Sets a starting level per cue. The boolean flag is set only for SUSTAIN, and the update
      // later rescales the SUSTAIN and GAS levels.
      f_119573_ = cue == Cue.SUSTAIN ? 0.48f : cue == Cue.GAS ? 0.80f : 1.05f;
      f_119578_ = cue == Cue.SUSTAIN;
      f_119579_ = 0;
    }

    @Override public void m_7788_() {
      ++elapsed;
      // A close voice on a rift aged 83 or more keeps playing after the rift is gone, as its tail.
      boolean naturalCloseTail = cue == Cue.CLOSE
          && owner instanceof RiftEntity rift && rift.age() >= 83;
      if (Minecraft.m_91087_().f_91073_ != owner.m_9236_()
          || (owner.m_213877_() && !naturalCloseTail)) {
        finish();
        return;
      }
      // The position follows the owner only while the owner is present, so a close tail stays
      // where the rift was.
      if (!owner.m_213877_()) {
        f_119575_ = owner.m_20185_();
        f_119576_ = owner.m_20186_();
        f_119577_ = owner.m_20189_();
      }
      if (owner instanceof RiftEntity rift) {
        if (cue == Cue.SUSTAIN) {
          // fadeIn ramps over the 8 ages after 16, and fadeOut drops over the 6 ages before 66. At
          // age 20, fadeIn is (20-16)/8 = 0.5, which gives a level of 0.24 while fadeOut is full.
          float fadeIn = Mth.m_14036_((rift.age() - 16) / 8.0f, 0.02f, 1.0f);
          float fadeOut = Mth.m_14036_((66 - rift.age()) / 6.0f, 0.0f, 1.0f);
          f_119573_ = 0.48f * fadeIn * fadeOut;
          if (rift.age() >= 66) {
            finish();
          }
        } else if (cue == Cue.OPEN && rift.age() >= 66
            || cue == Cue.CLOSE && elapsed > 40) {
          finish();
        }
      } else if (cue == Cue.GAS) {
        // Gas fades over the last 12 of its 160 updates. At update 154, (160-154)/12 = 0.5 gives a
        // level of 0.40, and the voice ends past 160.
        float fadeOut = Mth.m_14036_((160 - elapsed) / 12.0f, 0.0f, 1.0f);
        f_119573_ = 0.80f * fadeOut;
        if (elapsed > 160) {
          finish();
        }
      }
    }

    void finish() {
      m_119609_();
    }
  }
}
