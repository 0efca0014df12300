/*
 * Builds and animates the soldier model from SoldatRig bone data. layer() turns each rig bone and
 * cube into a part whose pivot is measured from its parent, with the Y axis flipped. The
 * constructor then finds those parts by bone name and records root-to-leaf chains to the muzzle
 * and laser bones, which renderers replay to reach those points. Each animation pass resets every
 * part, then copies a SoldatPose's per-bone position, rotation and scale onto the parts with the
 * same flips. It also hides any carried item the soldier lacks.
 */
package net.dorvavan.doomedsoldats.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorvavan.doomedsoldats.SoldatEntity;
import net.dorvavan.doomedsoldats.SoldatPose;
import net.dorvavan.doomedsoldats.SoldatRig;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

public final class SoldatModel extends HierarchicalModel<SoldatEntity> {
  public static final ModelLayerLocation LAYER = new ModelLayerLocation(
      new ResourceLocation("doomedsoldats", "soldat"), "main");
  private final ModelPart root;
  private final Map<String, ModelPart> bones = new HashMap<>();
  /**
   * These are root-first part chains; replaying one applies each part's transform in order.
   */
  private final List<ModelPart> muzzlePath = new ArrayList<>();
  private final List<ModelPart> laserPath = new ArrayList<>();

  public SoldatModel(ModelPart root) {
    this.root = root;
    // Bones must be listed parent before child, or the parent lookup finds nothing.
    for (SoldatRig.Bone bone : SoldatRig.get().bones()) {
      ModelPart parent = bone.parent() == null
          ? root : bones.get(bone.parent());
      bones.put(bone.name(), parent.m_171324_(bone.name()));
    }
    socketPath("muzzle", muzzlePath);
    socketPath("laser", laserPath);
  }

  private void socketPath(String name, List<ModelPart> path) {
    // Walks from the named bone up through its parents, inserting at the front so the list ends
    // root-first. Each step scans the rig list, and a name not in the rig throws.
    while (name != null) {
      path.add(0, bones.get(name));
      String current = name;
      name = SoldatRig.get().bones().stream()
          .filter(b -> b.name().equals(current))
          .findFirst()
          .orElseThrow()
          .parent();
    }
  }

  public void translateToMuzzle(PoseStack pose) {
    for (ModelPart part : muzzlePath) {
      part.m_104299_(pose);
    }
  }

  public void translateToLaser(PoseStack pose) {
    for (ModelPart part : laserPath) {
      part.m_104299_(pose);
    }
  }

  /**
   * Assembles vanilla model parts from the rig data, flipping the Y axis
   * and the X and Z bone rotations into Minecraft's model space.
   */
  public static LayerDefinition layer() {
    var data = SoldatRig.get();
    var mesh = new MeshDefinition();
    var parts = new HashMap<String, PartDefinition>();
    var rigBones = new HashMap<String, SoldatRig.Bone>();
    for (SoldatRig.Bone bone : data.bones()) {
      float[] pivot = bone.origin();
      PartDefinition parent = bone.parent() == null
          ? mesh.m_171576_() : parts.get(bone.parent());
      float[] parentPivot = bone.parent() == null
          ? new float[] { 0, 24, 0 } : rigBones.get(bone.parent()).origin();
      float[] rotation = bone.rotation();
      PartDefinition part = parent.m_171599_(bone.name(),
          CubeListBuilder.m_171558_(),
          PartPose.m_171423_(
              pivot[0] - parentPivot[0], parentPivot[1] - pivot[1],
              pivot[2] - parentPivot[2],
              -rotation[0] * 0.017453292f, rotation[1] * 0.017453292f,
              -rotation[2] * 0.017453292f));
      for (SoldatRig.Cube cube : bone.cubes()) {
        float[] from = cube.from(), to = cube.to();
        part.m_171599_(cube.name(), CubeListBuilder.m_171558_()
                .m_171514_(cube.uv_offset()[0], cube.uv_offset()[1])
                .m_171481_(
                    from[0] - pivot[0], pivot[1] - to[1], from[2] - pivot[2],
                    to[0] - from[0], to[1] - from[1], to[2] - from[2]),
            PartPose.f_171404_);
      }
      parts.put(bone.name(), part);
      rigBones.put(bone.name(), bone);
    }
    return LayerDefinition.m_171565_(
        mesh, data.texture_width(), data.texture_height());
  }

  @Override public ModelPart m_142109_() {
    return root;
  }

  @Override public void m_6973_(
      SoldatEntity entity, float walk, float amount, float age, float yaw, float pitch) {
    // Every part is passed through m_233569_ and has its f_104207_ flag set before the pose is
    // applied, so nothing carries over between frames.
    root.m_171331_().forEach(p -> {
      p.m_233569_();
      p.f_104207_ = true;
    });

    // Passes age minus f_19797_; for example, 105.25 - 105 gives 0.25.
    SoldatPose pose = new SoldatPose(entity, age - entity.f_19797_);
    pose.parts.forEach((name, part) -> {
      ModelPart bone = bones.get(name);
      bone.f_104200_ = part.position.x;
      // Only the root bone gets the 24 offset, matching the (0, 24, 0) base used in layer().
      bone.f_104201_ = -part.position.y
          + (name.equals("root") ? 24 : 0);
      bone.f_104202_ = part.position.z;
      bone.f_104203_ = -part.rotation.x;
      bone.f_104204_ = part.rotation.y;
      bone.f_104205_ = -part.rotation.z;
      bone.f_233553_ = part.scale.x;
      bone.f_233554_ = part.scale.y;
      bone.f_233555_ = part.scale.z;
      // The flag stays set only when the magnitude of the scale product exceeds 1e-06, so a zero
      // scale on any axis clears it.
      bone.f_104207_ = Math.abs(part.scale.x * part.scale.y * part.scale.z) > 1e-06;
      // Charge and grenade bones are also cleared when the soldier holds none.
      if ((name.equals("charge_carried") || name.equals("charge_hand"))
          && !entity.hasCharge()) {
        bone.f_104207_ = false;
      }
      if ((name.equals("grenade_carried") || name.equals("grenade_hand"))
          && !entity.hasGrenade()) {
        bone.f_104207_ = false;
      }
    });
  }
}
