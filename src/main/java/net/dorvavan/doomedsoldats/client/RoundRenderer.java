/*
 * Draws a round as two thin crossed quads aligned to the entity's two angles. Each quad fades from
 * a dim, translucent red at one end to a pale, opaque tint at the other.
 */
package net.dorvavan.doomedsoldats.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.dorvavan.doomedsoldats.SoldatRound;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class RoundRenderer extends EntityRenderer<SoldatRound> {
  public RoundRenderer(EntityRendererProvider.Context context) {
    super(context);
  }

  @Override public ResourceLocation m_5478_(SoldatRound e) {
    return RedBits.WHITE;
  }

  @Override public void m_7392_(
      SoldatRound e, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
    pose.m_85836_();
    pose.m_252781_(Axis.f_252436_.m_252977_(e.m_146908_()));
    pose.m_252781_(Axis.f_252529_.m_252977_(-e.m_146909_()));
    VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(RedBits.WHITE));
    // Each pass emits one 0.05-wide quad from -0.50 to 0.10 along the third axis, then turns the
    // pose by 90. The second quad therefore crosses the first, and the streak shows from any side.
    for (int side = 0; side < 2; ++side) {
      // The -0.50 end uses alpha 220 and deeper red; the 0.10 end uses full alpha and a lighter
      // tint.
      RedBits.vertex(out, pose.m_85850_(), -0.025f, 0.0f, -0.50f, 255, 60, 25, 220);
      RedBits.vertex(out, pose.m_85850_(), 0.025f, 0.0f, -0.50f, 255, 60, 25, 220);
      RedBits.vertex(out, pose.m_85850_(), 0.025f, 0.0f, 0.10f, 255, 195, 155, 255);
      RedBits.vertex(
          out, pose.m_85850_(), -0.025f, 0.0f, 0.10f, 255, 195, 155, 255);
      pose.m_252781_(Axis.f_252403_.m_252977_(90.0f));
    }
    pose.m_85849_();
  }
}
