/*
 * Draws a placed breach charge as a small pack with two bands, textured from the shared materials
 * sheet, and adds a blinking red square on its face. The model is built once in the constructor
 * and reused every frame. Rendering pushes a pose, lifts it and turns it to the charge's facing,
 * then draws the pack and the indicator in that same pose, and pops before calling the base
 * renderer.
 */
package net.dorvavan.doomedsoldats.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.dorvavan.doomedsoldats.BreachCharge;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public final class BreachChargeRenderer extends EntityRenderer<BreachCharge> {
	private static final ResourceLocation TEXTURE = new ResourceLocation("doomedsoldats",
			"textures/entity/soldat_materials.png");
	private final ModelPart charge;

	public BreachChargeRenderer(final EntityRendererProvider.Context context) {
		super(context);
		final var mesh = new MeshDefinition();
		// The body is a 6 by 9 by 2 box; the two bands are 6.2 by 1 by 2.2, so they stick out 0.1
		// on each side and stay visible around the body. They sit at y -2.9 and y 2, and the
		// second band reuses the texture offset 80,0 set for the first.
		mesh.m_171576_().m_171599_("pack", CubeListBuilder.m_171558_()
				.m_171514_(40, 0).m_171481_(-3, -4.5F, -1, 6, 9, 2)
				.m_171514_(80, 0).m_171481_(-3.10F, -2.9F, -1.10F, 6.2F, 1, 2.2F)
				.m_171481_(-3.10F, 2, -1.10F, 6.2F, 1, 2.2F), PartPose.f_171404_);
		// 160 by 80 is the texture size that the UV offsets above are laid out against;
		// GrenadeRenderer uses the same size for the same sheet.
		charge = LayerDefinition.m_171565_(mesh, 160, 80).m_171564_();
	}

	@Override
	public ResourceLocation m_5478_(final BreachCharge entity) {
		return TEXTURE;
	}

	@Override
	public void m_7392_(final BreachCharge entity, final float yaw, final float partial,
			final PoseStack pose, final MultiBufferSource buffers, final int light) {
		pose.m_85836_();
		pose.m_85837_(0, 0.3, 0);
		pose.m_252781_(Axis.f_252436_.m_252977_(-entity.facing().m_122435_()));
		charge.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(TEXTURE)),
				light, OverlayTexture.f_118083_);
		// Blinking red indicator, faster while counting down
		if ((entity.f_19797_ / (entity.countingDown() ? 3 : 10)) % 2 == 0) {
			final var out = buffers.m_6299_(RenderType.m_234338_(RedBits.WHITE));
			// The corners of a 0.07 by 0.07 square are given in order around its edge, and z 0.07
			// sets the square in front of the pack body.
			for (final float[] point : new float[][] {
					{-0.035F, -0.07F}, {0.035F, -0.07F}, {0.035F, 0}, {-0.035F, 0}}) {
				RedBits.vertex(out, pose.m_85850_(), point[0], point[1], 0.07F, 255, 12, 12, 255);
			}
		}
		// Popping before super means the base call gets the pose exactly as it was passed in,
		// without the lift and rotation.
		pose.m_85849_();
		super.m_7392_(entity, yaw, partial, pose, buffers, light);
	}
}
