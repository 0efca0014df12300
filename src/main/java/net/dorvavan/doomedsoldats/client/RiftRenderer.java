/*
 * Draws each rift through a Hellmouth, animated from the rift's interpolated age. Sky and ground
 * rifts get a different offset, angle and size.
 */
package net.dorvavan.doomedsoldats.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.dorvavan.doomedsoldats.RiftEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class RiftRenderer extends EntityRenderer<RiftEntity> {
  /**
   * There is one Hellmouth per renderer, reused for every rift this renderer draws.
   */
  private final Hellmouth hellmouth = new Hellmouth();

  public RiftRenderer(EntityRendererProvider.Context context) {
    super(context);
  }

  @Override public ResourceLocation m_5478_(RiftEntity entity) {
    return RedBits.WHITE;
  }

  @Override public void m_7392_(
      RiftEntity rift, float yaw, float partial, PoseStack pose,
      MultiBufferSource buffers, int light) {
    // Adding partial smooths the age between updates. Nothing is drawn at or below 0 or once the
    // age reaches LIFETIME, so age 0 with partial 0 is skipped.
    float age = rift.age() + partial;
    if (age <= 0 || age >= RiftEntity.LIFETIME) {
      return;
    }
    pose.m_85836_();
    pose.m_85837_(0.0, rift.isSky() ? 0.0 : 0.06, 0.0);
    pose.m_252781_(Axis.f_252529_.m_252977_(rift.isSky() ? 90.0f : -90.0f));
    // A fixed angle taken from the UUID's low 64 bits. floorMod keeps it in 0..359 even for
    // negative bits (-7 gives 353), so each rift keeps its own turn every frame.
    pose.m_252781_(Axis.f_252403_.m_252977_(Math.floorMod(
        rift.m_20148_().getLeastSignificantBits(), 360)));
    // Sky rifts use 1.18 and ground rifts 0.9, the same on all three axes.
    float size = rift.isSky() ? 1.18f : 0.9f;
    pose.m_85841_(size, size, size);
    // Animation time is age / 20, so an age of 30 passes 1.5.
    hellmouth.render(
        pose, buffers.m_6299_(RenderType.m_234338_(RedBits.WHITE)), age / 20.0f);
    pose.m_85849_();
    super.m_7392_(rift, yaw, partial, pose, buffers, light);
  }
}
