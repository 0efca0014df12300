/*
 * Plays a warning sound for each breach charge on the client and keeps the playing instances in a
 * map keyed by the charge's UUID so they can be stopped later. start replaces any warning already
 * running for the same charge, then registers the new one and hands it to the client's sound
 * system. cancel, the warning's own tick and the logout handler all end a warning through finish,
 * which also drops its map entry.
 */
package net.dorvavan.doomedsoldats.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dorvavan.doomedsoldats.BreachCharge;
import net.dorvavan.doomedsoldats.SoldatsMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "doomedsoldats", value = Dist.CLIENT)
public final class BreachChargeAudio {
	/**
	 * Holds at most one live warning per charge UUID, because start always cancels before it puts.
	 */
	private static final Map<UUID, Warning> ACTIVE = new HashMap<>();

	private BreachChargeAudio() {}

	public static void start(final BreachCharge charge) {
		// Finishing the old warning first keeps it from being left playing once put overwrites its
		// map entry.
		cancel(charge);
		final Warning warning = new Warning(charge);
		ACTIVE.put(charge.m_20148_(), warning);
		Minecraft.m_91087_().m_91106_().m_120367_(warning);
	}

	public static void cancel(final BreachCharge charge) {
		final Warning warning = ACTIVE.remove(charge.m_20148_());
		if (warning != null) {
			warning.finish();
		}
	}

	@SubscribeEvent
	public static void disconnect(final ClientPlayerNetworkEvent.LoggingOut event) {
		// The values are copied because finish removes entries from ACTIVE while the loop is still
		// iterating.
		for (final var warning : List.copyOf(ACTIVE.values())) {
			warning.finish();
		}
	}

	private static final class Warning extends AbstractTickableSoundInstance {
		private final BreachCharge charge;
		private int age;

		Warning(final BreachCharge charge) {
			super(SoldatsMod.CHARGE_WARNING.get(), SoundSource.HOSTILE, RandomSource.m_216327_());
			this.charge = charge;
			f_119573_ = 1.15F;
			f_119574_ = 1.0F;
			// These three fields are copied from the charge once; the tick never updates them, so
			// the sound stays where the charge was when the warning started.
			f_119575_ = charge.m_20185_();
			f_119576_ = charge.m_20186_();
			f_119577_ = charge.m_20189_();
		}

		@Override
		public void m_7788_() {
			// Stops when the charge is gone, the level changed, or after 20 ticks
			if (charge.m_213877_() || Minecraft.m_91087_().f_91073_ != charge.m_9236_()
					|| ++age > 20) {
				finish();
			}
		}

		void finish() {
			m_119609_();
			// The two-argument remove only deletes the entry if it still maps to this instance, so
			// an old warning that finishes late cannot evict a newer warning registered for the
			// same charge.
			ACTIVE.remove(charge.m_20148_(), this);
		}
	}
}
