/*
 * Shared helpers for flat coloured geometry: WHITE is a plain texture to pair with a render type
 * so the vertex colour shows as is, and vertex writes one complete vertex. BreachChargeRenderer
 * and HexShieldRenderer draw with both.
 */
package net.dorvavan.doomedsoldats.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

final class RedBits {
	static final ResourceLocation WHITE = new ResourceLocation("doomedsoldats",
			"textures/entity/white.png");

	// Full-bright vertex with a normal facing +Z
	static void vertex(final VertexConsumer out, final PoseStack.Pose pose,
			final float x, final float y, final float z, final int red, final int green,
			final int blue, final int alpha) {
		// The texture coordinate is fixed at the middle of WHITE, and the +Z normal goes through
		// the pose's normal matrix so it turns with the geometry.
		out.m_252986_(pose.m_252922_(), x, y, z).m_6122_(red, green, blue, alpha).m_7421_(0.5F, 0.5F)
				.m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
				.m_252939_(pose.m_252943_(), 0, 0, 1).m_5752_();
	}

	private RedBits() {}
}
