/*
 * Draws a soldier's aiming laser and a small impact mark. It first works out in world space where
 * a beam from the model's laser bone lands, then draws the beam in that bone's local space. The
 * bone's world transform is rebuilt from body yaw and the bone chain. A 40-block ray is cast
 * against blocks and then entities, and the hit point is mapped back through the inverse transform
 * so the drawn length matches the world. Nothing is drawn when the bone sits inside a block.
 */
package net.dorvavan.doomedsoldats.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.dorvavan.doomedsoldats.SoldatEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SoldatLaserLayer extends RenderLayer<SoldatEntity, SoldatModel> {
  public SoldatLaserLayer(RenderLayerParent<SoldatEntity, SoldatModel> parent) {
    super(parent);
  }

  @Override public void m_6494_(
      PoseStack pose, MultiBufferSource buffers, int light, SoldatEntity soldier,
      float walk, float amount, float partial, float age, float yaw, float pitch) {
    // Skips soldiers that fail m_6084_, pass m_20145_ or have no active laser.
    if (!soldier.m_6084_() || soldier.m_20145_() || !soldier.laserActive()) {
      return;
    }
    var laser = new PoseStack();
    m_117386_().translateToLaser(laser);
    Vec3 standing = soldier.m_20318_(partial);
    float bodyYaw = Mth.m_14189_(partial, soldier.f_20884_, soldier.f_20883_);
    // Rotates by 180 minus the interpolated body yaw in radians, flips two axes and lowers by
    // 1.501 before applying the bone chain. The result places the laser point relative to the
    // interpolated position.
    org.joml.Matrix4f world = new org.joml.Matrix4f()
        .rotateY((180.0f - bodyYaw) * 0.017453292f)
        .scale(-1.0f, -1.0f, 1.0f)
        .translate(0.0f, -1.501f, 0.0f)
        .mul(laser.m_85850_().m_252922_());
    Vec3 start = standing.m_82549_(vec(world.transformPosition(new org.joml.Vector3f())));
    // The bone's local -Z, transformed and normalized, is the beam direction.
    Vec3 direction = vec(world.transformDirection(
        new org.joml.Vector3f(0.0f, 0.0f, -1.0f))).m_82541_();
    Level level = soldier.m_9236_();
    // A block between a point 1.2 above the soldier and the laser origin means the bone is inside
    // a wall, so no beam is drawn.
    var head = level.m_45547_(new ClipContext(
        standing.m_82520_(0.0, 1.2, 0.0), start, ClipContext.Block.COLLIDER,
        ClipContext.Fluid.NONE, soldier));
    if (head.m_6662_() != HitResult.Type.MISS) {
      return;
    }
    // The beam reaches 40, shortened to the first block hit.
    Vec3 end = start.m_82549_(direction.m_82490_(40.0));
    var block = level.m_45547_(new ClipContext(
        start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, soldier));
    boolean hit = block.m_6662_() != HitResult.Type.MISS;
    if (hit) {
      end = block.m_82450_();
    }
    // A block hit takes that face's normal; otherwise the normal is the reversed beam direction.
    Vec3 hitNormal = hit
        ? Vec3.m_82528_(block.m_82434_().m_122436_())
        : direction.m_82490_(-1.0);
    // Entities are searched in the segment's box grown by 0.10, excluding the soldier and any that
    // fail the three checks, within the squared segment length. A hit replaces the end and uses
    // the reversed direction as its normal.
    var entityHit = ProjectileUtil.m_37287_(
        soldier, start, end, new AABB(start, end).m_82400_(0.10),
        e -> e != soldier && e.m_6084_() && e.m_6087_() && !e.m_5833_(),
        start.m_82557_(end));
    if (entityHit != null) {
      end = entityHit.m_82450_();
      hitNormal = direction.m_82490_(-1.0);
      hit = true;
    }
    org.joml.Matrix4f inverse = new org.joml.Matrix4f(world).invert();
    // Only localEnd.z is used, because the beam runs along the bone's local Z.
    org.joml.Vector3f localEnd = inverse.transformPosition(vector(end.m_82546_(standing)));
    pose.m_85836_();
    m_117386_().translateToLaser(pose);
    var lines = buffers.m_6299_(RenderType.m_234338_(RedBits.WHITE));
    pose.m_85836_();
    // Two passes turned 90 apart each draw a wide faint quad (half-width 0.005, alpha 35) and a
    // narrow, brighter core (half-width 0.0018, alpha 145).
    for (int side = 0; side < 2; ++side) {
      beam(lines, pose, 0.005f, localEnd.z, 35);
      beam(lines, pose, 0.0018f, localEnd.z, 145);
      pose.m_252781_(Axis.f_252403_.m_252977_(90.0f));
    }
    pose.m_85849_();
    if (hit) {
      // The helper axis is X when the normal is near vertical and Y otherwise, so the cross
      // product never vanishes. For example, a floor normal (0,1,0) crossed with X gives a
      // horizontal tangent.
      Vec3 tangent = hitNormal.m_82537_(Math.abs(hitNormal.f_82480_) > 0.9
          ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0)).m_82541_().m_82490_(0.018);
      Vec3 binormal = hitNormal.m_82537_(tangent).m_82541_().m_82490_(0.018);
      // The mark is 0.036 wide and sits 0.004 off the surface so it does not merge with the face.
      Vec3 center = end.m_82549_(hitNormal.m_82490_(0.004));
      Vec3[] decal = {
          center.m_82546_(tangent).m_82546_(binormal),
          center.m_82549_(tangent).m_82546_(binormal),
          center.m_82549_(tangent).m_82549_(binormal),
          center.m_82546_(tangent).m_82549_(binormal)
      };
      for (Vec3 point : decal) {
        // Corners go through the same inverse map as the beam end, so under the laser pose they
        // land on the world hit point.
        org.joml.Vector3f local = inverse.transformPosition(
            vector(point.m_82546_(standing)));
        RedBits.vertex(
            lines, pose.m_85850_(), local.x, local.y, local.z, 255, 35, 30, 245);
      }
    }
    pose.m_85849_();
  }

  private static void beam(
      com.mojang.blaze3d.vertex.VertexConsumer out, PoseStack pose,
      float width, float end, int alpha) {
    RedBits.vertex(out, pose.m_85850_(), -width, 0, 0, 255, 12, 15, alpha);
    RedBits.vertex(out, pose.m_85850_(), width, 0, 0, 255, 12, 15, alpha);
    RedBits.vertex(out, pose.m_85850_(), width, 0, end, 255, 12, 15, alpha);
    RedBits.vertex(out, pose.m_85850_(), -width, 0, end, 255, 12, 15, alpha);
  }

  private static Vec3 vec(org.joml.Vector3f v) {
    return new Vec3(v.x, v.y, v.z);
  }

  private static org.joml.Vector3f vector(Vec3 v) {
    // Narrows the doubles to floats for the matrix math.
    return new org.joml.Vector3f((float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_);
  }
}
