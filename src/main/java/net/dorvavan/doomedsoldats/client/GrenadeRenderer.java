/*
 * Renders thrown grenades with one model per grenade kind, each built from the cubes of a matching
 * bone in the shared soldier rig. All models are built in the constructor and cached in an
 * EnumMap. Rendering looks up the entity's kind and spins that model by its tumble angle on two
 * axes. Construction throws if any kind has no bone named grenade_hand_ plus its lowercase name,
 * so the rig must hold one for every kind.
 */
package net.dorvavan.doomedsoldats.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.Locale;

import net.dorvavan.doomedsoldats.SoldatGrenade;
import net.dorvavan.doomedsoldats.SoldatRig;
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

public final class GrenadeRenderer extends EntityRenderer<SoldatGrenade> {
	private static final ResourceLocation TEXTURE = new ResourceLocation("doomedsoldats",
			"textures/entity/soldat_materials.png");
	private final EnumMap<SoldatGrenade.Kind, ModelPart> models =
			new EnumMap<>(SoldatGrenade.Kind.class);

	public GrenadeRenderer(final EntityRendererProvider.Context context) {
		super(context);
		f_114477_ = 0.15F;
		for (final var kind : SoldatGrenade.Kind.values()) {
			final var bone = SoldatRig.get().bones().stream()
					.filter(candidate -> candidate.name().equals("grenade_hand_" + kind.name().toLowerCase(Locale.ROOT)))
					.findFirst().orElseThrow();
			final var mesh = new MeshDefinition();
			final float[] pivot = bone.origin();
			// Each rig cube is given by from and to corners and is turned into an origin and size
			// relative to the bone pivot, with y flipped: a pivot y of 10 and a cube spanning 8 to
			// 11 give origin -1 and height 3, so it spans -1 to 2.
			for (final var cube : bone.cubes()) {
				final float[] from = cube.from();
				final float[] to = cube.to();
				mesh.m_171576_().m_171599_(cube.name(), CubeListBuilder.m_171558_()
						.m_171514_(cube.uv_offset()[0], cube.uv_offset()[1])
						.m_171481_(from[0] - pivot[0], pivot[1] - to[1], from[2] - pivot[2],
								to[0] - from[0], to[1] - from[1], to[2] - from[2]),
						PartPose.f_171404_);
			}
			// The 160 by 80 texture size matches the materials sheet that m_5478_ returns for
			// every grenade.
			models.put(kind, LayerDefinition.m_171565_(mesh, 160, 80).m_171564_());
		}
	}

	@Override
	public ResourceLocation m_5478_(final SoldatGrenade entity) {
		return TEXTURE;
	}

	@Override
	public void m_7392_(final SoldatGrenade entity, final float yaw, final float partial,
			final PoseStack pose, final MultiBufferSource buffers, final int light) {
		pose.m_85836_();
		// Both rotations use the tumble angle, with the Y turn at 0.65 of the X turn, so the
		// grenade wobbles instead of spinning about one axis; an angle of 100 gives 65 about Y and
		// 100 about X.
		pose.m_252781_(Axis.f_252436_.m_252977_(entity.tumble(partial) * 0.65F));
		pose.m_252781_(Axis.f_252529_.m_252977_(entity.tumble(partial)));
		// The lookup cannot miss, because the constructor adds a model for every Kind value or
		// throws.
		models.get(entity.kind()).m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(TEXTURE)),
				light, OverlayTexture.f_118083_);
		pose.m_85849_();
		super.m_7392_(entity, yaw, partial, pose, buffers, light);
	}
}
