/*
 * Shows a centred countdown to the next incursion from a tick count the client receives. update
 * stores that count, clamped to 0..WAIT_TICKS, together with the level's tick counter at the time
 * it arrived. remaining then subtracts the elapsed ticks and the partial tick, so the display
 * counts down smoothly without further updates. It returns 0, which hides the text, after a level
 * change, with no player or a dead one, or when m_7500_ or m_5833_ is true. Logging out clears the
 * stored state.
 */
package net.dorvavan.doomedsoldats.client;

import java.util.Locale;

import net.dorvavan.doomedsoldats.IncursionClock;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "doomedsoldats", value = Dist.CLIENT)
public final class IncursionSubtitle {
	private static ClientLevel world;
	private static long receivedAt;
	private static int remaining;

	public static void update(final int ticks) {
		world = Minecraft.m_91087_().f_91073_;
		if (world == null) {
			return;
		}
		// This stamp lets remaining subtract the ticks that have passed since the count arrived.
		receivedAt = world.m_46467_();
		remaining = Mth.m_14045_(ticks, 0, IncursionClock.WAIT_TICKS);
	}

	public static float remaining(final float partial) {
		final var game = Minecraft.m_91087_();
		if (world == null || game.f_91073_ != world || game.f_91074_ == null
				|| !game.f_91074_.m_6084_() || game.f_91074_.m_7500_()
				|| game.f_91074_.m_5833_()) {
			return 0;
		}
		// Example: a count of 200 received at tick 1000, read at tick 1050 with partial 0.5, gives
		// 149.5.
		return Math.max(0, remaining - (world.m_46467_() - receivedAt) - partial);
	}

	static void draw(final GuiGraphics guiGraphics, final int screenWidth, final int screenHeight,
			final float partial) {
		final var game = Minecraft.m_91087_();
		final float ticks = remaining(partial);
		// The text is also hidden while the f_92062_ option is set.
		if (ticks <= 0 || game.f_91066_.f_92062_) {
			return;
		}
		// Dividing by 20 gives seconds: 149.5 ticks shows as "7.48".
		final String seconds = String.format(Locale.ROOT, "%.2f", ticks / 20);
		final var text = Component.m_237110_("doomedsoldats.incursion", seconds);
		final int x = (screenWidth - game.f_91062_.m_92852_(text)) / 2;
		// Centred horizontally, 35 pixels below the middle of the screen.
		guiGraphics.m_280614_(game.f_91062_, text, x, screenHeight / 2 + 35, 0xFFFF303F, true);
	}

	@SubscribeEvent
	public static void disconnect(final ClientPlayerNetworkEvent.LoggingOut event) {
		world = null;
		remaining = 0;
	}
}
