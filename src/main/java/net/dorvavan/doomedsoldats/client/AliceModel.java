/*
 * Builds and animates a bone-hierarchy model for Alice from rig data held by AliceRig. layer()
 * turns each rig bone and cube into part definitions, and the constructor maps each baked part by
 * bone name and records each bone's children. Each frame the animation method resets every part,
 * applies the action clip, a run blend on the legs, and procedural chest, tail and eyelid motion.
 * The render method walks the recorded hierarchy and emits the rig's own vertex lists instead of
 * the parts' cubes.
 */
package net.dorvavan.doomedsoldats.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorvavan.doomedsoldats.AliceEntity;
import net.dorvavan.doomedsoldats.AliceRig;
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
import net.minecraft.util.Mth;

public final class AliceModel extends HierarchicalModel<AliceEntity> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(new ResourceLocation("doomedsoldats", "alice"), "main");
    private final ModelPart root;
    private final Map<String, ModelPart> bones = new HashMap<>();
    private final Map<String, List<String>> children = new HashMap<>();

    public AliceModel(ModelPart root) {
        this.root = root;
        for (SoldatRig.Bone bone : AliceRig.get().bones()) {
            // Bones are read in rig order, so a parent must come before its children, or the
            // parent lookup returns null and this line fails.
            bones.put(bone.name(), (bone.parent() == null ? root : bones.get(bone.parent())).m_171324_(bone.name()));
            // Root bones go under the empty key, which is where rendering starts.
            children.computeIfAbsent(bone.parent() == null ? "" : bone.parent(), ignored -> new ArrayList<>()).add(bone.name());
        }
    }

    public static LayerDefinition layer() {
        SoldatRig.Data data = AliceRig.get();
        MeshDefinition mesh = new MeshDefinition();
        Map<String, PartDefinition> parts = new HashMap<>();
        for (SoldatRig.Bone bone : data.bones()) {
            float[] origin = bone.origin();
            float[] rotation = bone.rotation();
            // Offsets are taken from the parent's origin, or from (0, 24, 0) for a root, with Y
            // flipped: a root at origin (0, 30, 2) gets offset (0, -6, 2).
            float[] parent = bone.parent() == null ? new float[] { 0F, 24F, 0F } : data.bone(bone.parent()).origin();
            PartDefinition owner = bone.parent() == null ? mesh.m_171576_() : parts.get(bone.parent());
            // Degrees become radians through pi/180, with X and Z negated to suit the flipped
            // frame; the animation method uses the same signs.
            PartDefinition part = owner.m_171599_(bone.name(), CubeListBuilder.m_171558_(), PartPose.m_171423_(origin[0]-parent[0], parent[1]-origin[1], origin[2]-parent[2], -rotation[0]*0.017453292F, rotation[1]*0.017453292F, -rotation[2]*0.017453292F));
            for (SoldatRig.Cube cube : bone.cubes()) {
                float[] from = cube.from(), to = cube.to();
                // Each cube is a child part with an identity pose, placed from the bone origin
                // using the cube's top for Y: with origin Y 30 and a cube from 20 to 28, the box
                // starts at 2 and is 8 tall.
                part.m_171599_(cube.name(), CubeListBuilder.m_171558_().m_171514_(cube.uv_offset()[0], cube.uv_offset()[1]).m_171481_(from[0]-origin[0], origin[1]-to[1], from[2]-origin[2], to[0]-from[0], to[1]-from[1], to[2]-from[2]), PartPose.f_171404_);
            }
            parts.put(bone.name(), part);
        }
        return LayerDefinition.m_171565_(mesh, data.texture_width(), data.texture_height());
    }

    @Override public ModelPart m_142109_() { return root; }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay, float red, float green, float blue, float alpha) {
        // Only root bones are started here, and draw recurses through the rest; the parts' baked
        // cubes are not rendered by this override.
        for (String name : children.getOrDefault("", List.of())) draw(name, pose, buffer, light, overlay, red, green, blue, alpha);
    }

    private void draw(String name, PoseStack pose, VertexConsumer buffer, int light, int overlay, float red, float green, float blue, float alpha) {
        ModelPart bone = bones.get(name);
        // A hidden bone skips its whole subtree, because children are reached only through this
        // call.
        if (!bone.f_104207_) return;
        pose.m_85836_();
        bone.m_104299_(pose);
        PoseStack.Pose last = pose.m_85850_();
        // Rig positions are in pixels and are divided by 16 for block units; a bone with no vertex
        // list still passes its transform to its children.
        float[] vertices = AliceRig.vertices(name);
        // each vertex takes 8 floats: position xyz, uv, normal xyz
        if (vertices != null) for (int i = 0; i < vertices.length; i += 8) buffer.m_252986_(last.m_252922_(), vertices[i]/16F, vertices[i+1]/16F, vertices[i+2]/16F).m_85950_(red, green, blue, alpha).m_7421_(vertices[i+3], vertices[i+4]).m_86008_(overlay).m_85969_(light).m_252939_(last.m_252943_(), vertices[i+5], vertices[i+6], vertices[i+7]).m_5752_();
        for (String child : children.getOrDefault(name, List.of())) draw(child, pose, buffer, light, overlay, red, green, blue, alpha);
        // Popping after the children keeps this bone's transform off its siblings.
        pose.m_85849_();
    }

    @Override
    public void m_6973_(AliceEntity alice, float walk, float speed, float age, float yaw, float pitch) {
        // Later steps add to position and rotation, so without this reset to the baked pose the
        // offsets would pile up frame after frame.
        root.m_171331_().forEach(part -> {
            part.m_233569_();
            part.f_104207_ = true;
        });
        SoldatRig.Clip action = AliceRig.get().clip(alice.action().clip);
        float actionTime = action.time(alice.actionSeconds(age - alice.f_19797_));
        SoldatRig.Clip run = AliceRig.get().clip("run");
        float runTime = run.time(walk / 7F);
        // Only these actions let the legs blend toward the run clip; other actions keep their own
        // leg tracks.
        boolean activeAction = alice.action().looping() || alice.action()==AliceEntity.Action.SHOOT || alice.action()==AliceEntity.Action.RELOAD || alice.action()==AliceEntity.Action.DRAW_AXE || alice.action()==AliceEntity.Action.STOW_AXE;
        for (Map.Entry<String, ModelPart> entry : bones.entrySet()) {
            String name = entry.getKey();
            ModelPart part = entry.getValue();
            Map<String, SoldatRig.Track> tracks = action.tracks().getOrDefault(name, Map.of());
            boolean legs = name.endsWith("_thigh") || name.endsWith("_shin") || name.endsWith("_foot") || name.equals("hips");
            for (int axis = 0; axis < 3; axis++) {
                float position = value(tracks, "position", actionTime, axis, 0F);
                float rotation = value(tracks, "rotation", actionTime, axis, 0F);
                float scale = value(tracks, "scale", actionTime, axis, 1F);
                if (activeAction && legs) {
                    Map<String, SoldatRig.Track> locomotion = run.tracks().getOrDefault(name, Map.of());
                    // A speed of 0.2 gives weight 0.6, so the legs are 60 percent run clip; from
                    // about 0.34 up they follow the run clip fully.
                    float rate = Mth.m_14036_(speed * 3F, 0F, 1F);
                    position = Mth.m_14179_(rate, position, value(locomotion, "position", runTime, axis, 0F));
                    rotation = Mth.m_14179_(rate, rotation, value(locomotion, "rotation", runTime, axis, 0F));
                }
                // Signs mirror layer(): Y position and X and Z rotation are flipped, and scale is
                // assigned rather than added.
                if (axis == 0) { part.f_104200_ += position; part.f_104203_ -= rotation * 0.017453292F; part.f_233553_ = scale; }
                if (axis == 1) { part.f_104201_ -= position; part.f_104204_ += rotation * 0.017453292F; part.f_233554_ = scale; }
                if (axis == 2) { part.f_104202_ += position; part.f_104205_ -= rotation * 0.017453292F; part.f_233555_ = scale; }
            }
            // A part whose scale product is within 1e-6 of zero is hidden, which hides everything
            // under it in draw.
            part.f_104207_ = Math.abs(part.f_233553_ * part.f_233554_ * part.f_233555_) > 1e-06;
        }
        if (alice.action()==AliceEntity.Action.AIM || alice.action()==AliceEntity.Action.SHOOT || alice.action()==AliceEntity.Action.RELOAD) bones.get("chest").f_104203_ += pitch * 0.017453292F;
        // Wrapped difference of the two yaw fields in radians, capped at 0.18 either way.
        float turn = Mth.m_14036_(Mth.m_14177_(alice.f_20883_ - alice.f_20884_) * 0.017453292F, -0.18F, 0.18F);
        // Needs bones tail_0 to tail_9; each segment's sway lags 0.42 behind the one before, and
        // its lean against the turn falls from 1 at tail_0 to 0.505 at tail_9.
        for (int tail = 0; tail < 10; tail++) bones.get("tail_"+tail).f_104204_ += Mth.m_14031_(age * 0.055F - tail * 0.42F) * 0.012F - turn * (1F - tail * 0.055F);
        // Adding 17 times the entity id staggers blinks between entities on a 103-tick cycle.
        float blink = (age + alice.m_19879_() * 17) % 103F;
        // For the first 6 ticks of a cycle the lids follow a half sine: at 3 ticks the offset is
        // the full 2.7, and from 6 on it is zero.
        float lid = blink < 6F ? Mth.m_14031_(blink / 6F * 3.1415927F) * 2.7F : 0F;
        bones.get("lid_left").f_104201_ += lid;
        bones.get("lid_right").f_104201_ += lid;
    }

    /**
     * Missing channels give the fallback, 0 for position and rotation and 1 for scale.
     */
    private static float value(Map<String, SoldatRig.Track> tracks, String channel, float time, int axis, float fallback) {
        return tracks.containsKey(channel) ? tracks.get(channel).value(time, axis) : fallback;
    }
}
