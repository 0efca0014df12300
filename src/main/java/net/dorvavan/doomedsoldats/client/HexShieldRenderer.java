/*
 * Draws a short red hexagonal shield flare in front of a soldier for the first FLARE_TICKS after
 * it starts. The flare age drives three curves from 0 to 1: open grows the shield fast, fade
 * lowers alpha from tick 5, and split pushes the cells apart from tick 7. render lays out a
 * radius-2 axial grid of small hexagons and then one large rim hexagon around them. hex, strip and
 * vertex turn these shapes into four-vertex groups through RedBits.vertex, in whatever pose is
 * current.
 */
package net.dorvavan.doomedsoldats.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.dorvavan.doomedsoldats.HexShield;
import net.dorvavan.doomedsoldats.SoldatEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;

final class HexShieldRenderer {
	static void render(final SoldatEntity soldier, final float partial,
			final PoseStack pose, final MultiBufferSource buffers) {
		final float age = soldier.shieldFlareAge(partial);
		// A negative age means there is no flare; a dead soldier draws nothing.
		if (age < 0 || age >= HexShield.FLARE_TICKS || !soldier.m_6084_()) {
			return;
		}
		// Example: at age 5, open is 1, fade 1 and split 0; at age 12, fade is 1 - 7/11 ≈ 0.36 and
		// split 5/9 ≈ 0.56; fade reaches 0 at age 16.
		final float open = Mth.m_14036_(age / 2.5F, 0, 1);
		final float fade = 1 - Mth.m_14036_((age - 5) / 11, 0, 1);
		final float split = Mth.m_14036_((age - 7) / 9, 0, 1);
		pose.m_85836_();
		// The pose is turned to the shield yaw first, so the 1.15 up and 0.62 forward offset is
		// measured in the soldier's facing frame.
		pose.m_252781_(Axis.f_252436_.m_252977_(-soldier.shieldYaw()));
		pose.m_85837_(0, 1.15, 0.62);
		// This eases out: scale is 0.3 at open 0 and 1 at open 1, and at open 0.5 it is 0.3 + 0.7
		// × 0.75 = 0.825.
		final float scale = 0.3F + 0.7F * (1 - (1 - open) * (1 - open));
		pose.m_85841_(scale, scale, scale);
		final var out = buffers.m_6299_(RenderType.m_234338_(RedBits.WHITE));
		final float radius = 0.22F;
		// Axial hex grid of radius 2
		for (int q = -2; q <= 2; q++) {
			for (int r = -2; r <= 2; r++) {
				// With q and r in -2..2, keeping |q + r| ≤ 2 leaves the 19 cells of a radius-2
				// hexagon.
				if (Math.abs(q + r) > 2) {
					continue;
				}
				// A pointy-top axial layout that fits the corners at 30° + 60°·i in hex; for q =
				// 1, r = 0, x ≈ 0.381 and y = 0.
				final float x = (float) Math.sqrt(3) * radius * (q + r * 0.5F);
				final float y = 1.5F * radius * r;
				final float distance = (float) Math.sqrt(x * x + y * y);
				pose.m_85836_();
				// Depth falls with distance squared times 0.12, bowing the outer cells back; split
				// spreads the cells 15% outward and staggers their depth by q - r.
				pose.m_85837_(x * (1 + split * 0.15), y * (1 + split * 0.15),
						-distance * distance * 0.12 + split * (q - r) * 0.025);
				// The centre cell is the most opaque: at distance 0.381 the factor is 0.82 + 0.18
				// × 0.619 ≈ 0.93.
				final float opacity = fade * (0.82F + 0.18F * (1 - distance));
				// Shrinking each cell to 0.96 of the grid spacing leaves thin gaps between
				// neighbours.
				hex(out, pose, radius * 0.96F, opacity, false);
				pose.m_85849_();
			}
		}
		// The rim uses the scaled outer pose, and its radius of 1.075 encloses the whole grid.
		hex(out, pose, 1.075F, fade, true);
		pose.m_85849_();
	}

	private static void hex(final VertexConsumer out, final PoseStack pose, final float radius,
			final float alpha, final boolean rim) {
		for (int i = 0; i < 6; i++) {
			// The corners sit at 30° + 60°·i, converted to radians, so i = 0..5 walks all six
			// edges.
			final float a = (i * 60 + 30) * 0.017453292F;
			final float b = ((i + 1) * 60 + 30) * 0.017453292F;
			final float ax = Mth.m_14089_(a) * radius;
			final float ay = Mth.m_14031_(a) * radius;
			final float bx = Mth.m_14089_(b) * radius;
			final float by = Mth.m_14031_(b) * radius;
			if (!rim) {
				// Sending the centre twice turns each fan triangle into a four-vertex group like
				// the strips; the cell fill's alpha is at most 23.
				vertex(out, pose, 0, 0, 255, 12, 18, (int) (alpha * 23));
				vertex(out, pose, ax, ay, 255, 12, 18, (int) (alpha * 23));
				vertex(out, pose, bx, by, 255, 12, 18, (int) (alpha * 23));
				vertex(out, pose, 0, 0, 255, 12, 18, (int) (alpha * 23));
			}
			// inner scales the edge toward the centre so the band is a fixed 0.026 (rim) or 0.01
			// (cell) wide; for the rim radius 1.075, inner ≈ 0.976.
			final float inner = 1 - (rim ? 0.026F : 0.01F) / radius;
			strip(out, pose, ax, ay, bx, by, inner, 255, rim ? 28 : 13, 20,
					(int) (alpha * (rim ? 245 : 140)));
			if (rim) {
				// The rim also gets a faint outer glow band that starts 1.5% outside the edge and
				// reaches in to 95.5% of that.
				strip(out, pose, ax * 1.015F, ay * 1.015F, bx * 1.015F, by * 1.015F, 0.955F,
						255, 0, 8, (int) (alpha * 48));
			}
		}
	}

	/**
	 * Emits the quad between edge a-b and the same edge scaled toward the centre by inner.
	 */
	private static void strip(final VertexConsumer out, final PoseStack pose,
			final float ax, final float ay, final float bx, final float by,
			final float inner, final int r, final int g, final int b, final int alpha) {
		vertex(out, pose, ax, ay, r, g, b, alpha);
		vertex(out, pose, bx, by, r, g, b, alpha);
		vertex(out, pose, bx * inner, by * inner, r, g, b, alpha);
		vertex(out, pose, ax * inner, ay * inner, r, g, b, alpha);
	}

	/**
	 * z is always 0, so all depth comes from the pose.
	 */
	private static void vertex(final VertexConsumer out, final PoseStack pose,
			final float x, final float y, final int r, final int g, final int b, final int a) {
		RedBits.vertex(out, pose.m_85850_(), x, y, 0, r, g, b, a);
	}

	private HexShieldRenderer() {}
}
