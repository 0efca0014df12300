/*
 * Renders the soldat with its base texture, a glowing eyes overlay, a muzzle flash layer and a
 * laser layer. While the soldat is emerging, the body is shifted down in proportion to its
 * remaining emergence ticks before the mob and its hex shield are drawn.
 */
package net.dorvavan.doomedsoldats.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.dorvavan.doomedsoldats.SoldatEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;

public final class SoldatRenderer extends MobRenderer<SoldatEntity, SoldatModel> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("doomedsoldats", "textures/entity/soldat_materials.png");

    public SoldatRenderer(EntityRendererProvider.Context context) {
        // 0.5f is the shadow radius passed to MobRenderer, and the model is baked from
        // SoldatModel.LAYER.
        super(context, new SoldatModel(context.m_174023_(SoldatModel.LAYER)), 0.5f);
        // EyesLayer draws the glow texture as a separate overlay, so those pixels stay bright
        // regardless of packedLight.
        this.m_115326_(new EyesLayer<>(this) {
            @Override
            public RenderType m_5708_() {
                return RenderType.m_110488_(new ResourceLocation("doomedsoldats", "textures/entity/soldat_glow.png"));
            }
        });
        this.m_115326_(new SoldatMuzzleFlashLayer(this));
        this.m_115326_(new SoldatLaserLayer(this));
    }

    @Override
    public ResourceLocation m_5478_(SoldatEntity entity) {
        return TEXTURE;
    }

    @Override
    public void m_7392_(
            SoldatEntity entity,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        poseStack.m_85836_();
        if (entity.emergenceTicks() > 0) {
            // Sink the body below the ground while it is still emerging.
            double remaining = Math.max(0.0f, entity.emergenceTicks() - partialTick);
            // The offset falls linearly from -1.9 with 30 ticks left to 0 at the end of emergence.
            // For example, 15 ticks left with partialTick 0.5 gives remaining 14.5 and an offset
            // of about -0.92.
            poseStack.m_85837_(0.0, -1.9 * remaining / 30.0, 0.0);
        }
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        // The shield is drawn with the same shifted pose stack, so it sinks along with the body
        // during emergence.
        HexShieldRenderer.render(entity, partialTick, poseStack, bufferSource);
        poseStack.m_85849_();
    }
}
