/*
 * Draws a two-blade star of colored triangles at the soldat's gun muzzle while its muzzle flash
 * value for this frame is positive. That value scales the blade width and length, and every vertex
 * goes to RedBits.vertex with the current pose entry.
 */
package net.dorvavan.doomedsoldats.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.dorvavan.doomedsoldats.SoldatEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

public final class SoldatMuzzleFlashLayer extends RenderLayer<SoldatEntity, SoldatModel> {
    public SoldatMuzzleFlashLayer(RenderLayerParent<SoldatEntity, SoldatModel> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            SoldatEntity soldat,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        float flash = soldat.muzzleFlash(partialTick);
        // Nothing is drawn once the flash has decayed to zero or below, or when the soldat's
        // m_20145_ check returns true.
        if (flash <= 0.0f || soldat.m_20145_()) {
            return;
        }

        poseStack.m_85836_();
        // Places the origin at the muzzle, so the blades, which extend along negative z, point out
        // of the barrel.
        this.m_117386_().translateToMuzzle(poseStack);
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_234338_(RedBits.WHITE));
        // At full flash the width is 0.065 and the length 0.28. As flash nears 0 they shrink to
        // about 0.042 and 0.196.
        float width = 0.065f * (0.65f + flash * 0.35f);
        float length = 0.28f * (0.7f + flash * 0.3f);

        // Two blades crossed at 90 degrees around the barrel axis.
        for (int bladeIndex = 0; bladeIndex < 2; bladeIndex++) {
            // Each blade has four vertices: a pale, nearly opaque core at the barrel, two side
            // points at z -0.08, and an orange tip with alpha 0 so the blade fades out toward its
            // end.
            vertex(consumer, poseStack, 0.0f, 0.0f, -0.006f, 255, 250, 215, 240);
            vertex(consumer, poseStack, -width, 0.0f, -0.08f, 255, 210, 110, 230);
            vertex(consumer, poseStack, 0.0f, 0.0f, -length, 255, 110, 30, 0);
            vertex(consumer, poseStack, width, 0.0f, -0.08f, 255, 210, 110, 230);
            // Rotating after each blade turns the second blade 90 degrees from the first, which
            // makes the cross shape.
            poseStack.m_252781_(Axis.f_252403_.m_252977_(90.0f));
        }

        poseStack.m_85849_();
    }

    private static void vertex(
            VertexConsumer consumer,
            PoseStack poseStack,
            float x,
            float y,
            float z,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        RedBits.vertex(consumer, poseStack.m_85850_(), x, y, z, red, green, blue, alpha);
    }
}
