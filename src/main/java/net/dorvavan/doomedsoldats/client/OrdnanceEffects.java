/*
 * Client effects for the mod's FLASHED and GASSED effects: a bright screen flash with the master
 * volume turned down, and a short greenish fog. At the END phase of each client tick, tick
 * recomputes flash from the player's active FLASHED effect and sets the master volume from it.
 * draw only reads that stored value, so the overlay changes once per tick. The two fog handlers
 * check GASSED on their own each time they fire.
 */
package net.dorvavan.doomedsoldats.client;

import net.dorvavan.doomedsoldats.SoldatsMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "doomedsoldats", value = Dist.CLIENT)
public final class OrdnanceEffects {
	private static float flash;
	private static int lastDuration;
	private static int peakDuration;
	private static boolean muffled;

	@SubscribeEvent
	public static void tick(final TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		final var game = Minecraft.m_91087_();
		final var effect = game.f_91074_ == null || !game.f_91074_.m_6084_() ? null
				: game.f_91074_.m_21124_(SoldatsMod.FLASHED.get());
		if (effect != null) {
			// A fresh or longer effect resets the peak used for fading
			if (lastDuration == 0 || effect.m_19557_() > lastDuration + 2) {
				peakDuration = effect.m_19557_();
			}
			lastDuration = effect.m_19557_();
			// Example: peak 100 and current 50 give fade 0.5, and 0.5^0.65 ≈ 0.637; with m_19564_
			// at 0 that makes flash ≈ 0.30 × 0.637 ≈ 0.19.
			final float fade = Mth.m_14036_(effect.m_19557_() / (float) Math.max(1, peakDuration), 0, 1);
			// The 0.98 cap keeps the screen from going fully opaque, even at high m_19564_ values.
			flash = Math.min(0.98F, (0.30F + effect.m_19564_() * 0.25F)
					* (float) Math.pow(fade, 0.65));
			// Volume is the option value times (1 - 0.9·flash); at flash 0.98 that is about 12% of
			// normal.
			game.m_91106_().m_120358_(SoundSource.MASTER,
					game.f_91066_.m_92147_(SoundSource.MASTER)
							* (1.0F - 0.90F * flash));
			muffled = true;
		} else {
			flash = 0;
			lastDuration = 0;
			// The volume is restored only on the tick the effect ends, not on every tick without
			// it.
			if (muffled) {
				game.m_91106_().m_120358_(SoundSource.MASTER,
						game.f_91066_.m_92147_(SoundSource.MASTER));
			}
			muffled = false;
		}
	}

	static void draw(final GuiGraphics guiGraphics, final int screenWidth, final int screenHeight) {
		if (flash > 0) {
			// flash sets the alpha in the top byte over the colour 0xFFFAEC; flash 0.5 gives alpha
			// 127.
			guiGraphics.m_280509_(0, 0, screenWidth, screenHeight,
					((int) (flash * 255) << 24) | 0x00FFFAEC);
		}
	}

	@SubscribeEvent
	public static void fog(final ViewportEvent.RenderFog event) {
		final var player = Minecraft.m_91087_().f_91074_;
		if (player != null && player.m_6084_() && player.m_21023_(SoldatsMod.GASSED.get())) {
			// The fog starts at the camera and ends at most 4 blocks away, keeping any shorter far
			// plane already set.
			event.setNearPlaneDistance(0);
			event.setFarPlaneDistance(Math.min(event.getFarPlaneDistance(), 4));
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void color(final ViewportEvent.ComputeFogColor event) {
		final var player = Minecraft.m_91087_().f_91074_;
		if (player != null && player.m_6084_() && player.m_21023_(SoldatsMod.GASSED.get())) {
			// A fixed dull green-grey, applied only while the player is alive and has GASSED.
			event.setRed(0.27F);
			event.setGreen(0.31F);
			event.setBlue(0.23F);
		}
	}
}
