/*
 * Builds a soldat's skeleton pose for one moment and turns points in bone space into world
 * positions. The constructor creates a Part for each rig bone from rest data and layers clips on
 * top: previous action, the cross-faded current action, arm overrides and gait. It shows or hides
 * carried items by scaling parts to 0 or 1, then composes bone matrices with rebuild. When the
 * rifle is aimed, aimRifle turns the chest until the muzzle faces the aim point. socket and
 * direction read the finished matrices.
 */
package net.dorvavan.doomedsoldats;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class SoldatPose {
	/**
	 * Local transform of one bone: position relative to its parent in pixel units, rotation in
	 * radians, and a scale where 0 hides the part.
	 */
	public static final class Part {
		public final Vector3f position = new Vector3f();
		public final Vector3f rotation = new Vector3f();
		public final Vector3f scale = new Vector3f(1.0F);
	}

	public final Map<String, Part> parts = new LinkedHashMap<>();
	/**
	 * Model-space matrix for each bone, filled by rebuild in rig bone order.
	 */
	private final Map<String, Matrix4f> matrices = new LinkedHashMap<>();
	private final SoldatRig.Data rig;
	private final float yaw;
	private final Vec3 origin;

	public SoldatPose(SoldatEntity entity, float partialTick) {
		rig = entity.poseRig();
		// When f_46443_ is set, yaw and origin are interpolated by partialTick; otherwise a
		// negative partialTick picks the previous-tick values and any other value the current
		// ones.
		yaw = entity.m_9236_().f_46443_
			? Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_)
			: (partialTick < 0.0F ? entity.f_20884_ : entity.f_20883_);
		origin = entity.m_9236_().f_46443_ ? entity.m_20318_(partialTick)
			: (partialTick < 0.0F ? new Vec3(entity.f_19854_, entity.f_19855_, entity.f_19856_) : entity.m_20182_());
		for (SoldatRig.Bone bone : rig.bones()) {
			Part part = new Part();
			// Parent is found by name; orElseThrow makes a parent name missing from the rig fail
			// construction.
			SoldatRig.Bone parent = bone.parent() == null ? null : rig.bones().stream()
				.filter(candidate -> candidate.name().equals(bone.parent())).findFirst().orElseThrow();
			for (int axis = 0; axis < 3; axis++) {
				part.position.setComponent(axis, bone.origin()[axis] - (parent == null ? 0.0F : parent.origin()[axis]));
				part.rotation.setComponent(axis, bone.rotation()[axis] * (float) (Math.PI / 180.0));
			}
			parts.put(bone.name(), part);
		}
		SoldatAction action = entity.action();
		float time = entity.actionSeconds(partialTick);
		// The previous action's clip is written at full weight, then the current clip fades in
		// over 0.12 seconds (0.06 for knife attacks); at time 0.06 a normal action is blended
		// halfway.
		apply(rig.clip(entity.previousAction().clip), entity.previousActionSeconds(), 1.0F, 0);
		apply(rig.clip(action.clip), time,
			Mth.m_14036_(time / (action.knifeAttack() ? 0.06F : 0.12F), 0.0F, 1.0F), 0);
		boolean airborne = action == SoldatAction.AIR || action == SoldatAction.JUMP
			|| action == SoldatAction.LAND;
		// Mask 2 lays knife_ready over the arm bones only and moves the knife from carried to
		// hand.
		if ((airborne || action == SoldatAction.KICK) && entity.knifeDrawn()) {
			apply(rig.clip("knife_ready"), time, 1.0F, 2);
			parts.get("knife_hand").scale.set(1.0F);
			parts.get("knife_carried").scale.set(0.0F);
		}
		// When not working, held equipment poses the arms with frame 0 of its clip. Each tool
		// shows in hand and hides where carried, and the rifle goes to rifle_slung when
		// BASED_RIFLE is set.
		if (!action.working() && entity.equipment() != 0) {
			int equipment = entity.equipment();
			if (SoldatKit.PICKAXE_PRINCESS.isSet(equipment)) apply(rig.clip("mine"), 0.0F, 1.0F, 2);
			else if (SoldatKit.C4_GIRLIE.isSet(equipment)) apply(rig.clip("charge_place"), 0.0F, 1.0F, 2);
			else if (SoldatKit.BOMB.isSet(equipment)) apply(rig.clip("grenade_throw"), 0.0F, 1.0F, 2);
			parts.get("rifle").scale.set(SoldatKit.BASED_RIFLE.isSet(equipment) ? 0.0F : 1.0F);
			parts.get("rifle_slung").scale.set(SoldatKit.BASED_RIFLE.isSet(equipment) ? 1.0F : 0.0F);
			parts.get("pick_hand").scale.set(SoldatKit.PICKAXE_PRINCESS.isSet(equipment) ? 1.0F : 0.0F);
			parts.get("pick_carried").scale.set(SoldatKit.PICKAXE_PRINCESS.isSet(equipment) ? 0.0F : 1.0F);
			parts.get("charge_hand").scale.set(SoldatKit.C4_GIRLIE.isSet(equipment) ? 1.0F : 0.0F);
			parts.get("charge_carried").scale.set(SoldatKit.C4_GIRLIE.isSet(equipment) ? 0.0F : 1.0F);
		}
		if (!action.grenade()) {
			parts.get("grenade_hand").scale.set(SoldatKit.BOMB.isSet(entity.equipment()) ? 1.0F : 0.0F);
			parts.get("grenade_carried").scale.set(SoldatKit.BOMB.isSet(entity.equipment()) ? 0.0F : 1.0F);
		}
		if (!action.engineering()) {
			for (SoldatKit tool : new SoldatKit[] { SoldatKit.BUCKET, SoldatKit.BLOCK, SoldatKit.LADDER }) {
				String name = tool.name().toLowerCase(Locale.ROOT);
				parts.get(name + "_hand").scale.set(tool.isSet(entity.equipment()) ? 1.0F : 0.0F);
				parts.get(name + "_carried").scale.set(tool.isSet(entity.equipment()) ? 0.0F : 1.0F);
			}
		}
		// At each mount only the mesh for the current grenadeKind stays visible.
		for (String mount : new String[] { "grenade_hand", "grenade_carried" }) {
			for (SoldatGrenade.Kind kind : SoldatGrenade.Kind.values())
				parts.get(mount + "_" + kind.name().toLowerCase(Locale.ROOT))
					.scale.set(entity.grenadeKind() == kind ? 1.0F : 0.0F);
		}
		// While mining, the chest pitches with the aim height relative to 1.1 above m_20186_,
		// scaled by 0.55 and clamped to ±0.7 radians.
		if (action == SoldatAction.MINE)
			parts.get("chest").rotation.x += Mth.m_14036_((float) (entity.aimPoint().f_82480_
				- entity.m_20186_() - 1.1D) * 0.55F, -0.7F, 0.7F);
		boolean moving = !action.planted() && action != SoldatAction.EMERGE && action != SoldatAction.AIR
			&& action != SoldatAction.JUMP && action != SoldatAction.CLIMB;
		// Gait layer: run when m_20142_ holds, else footwork. Phase times clip length picks the
		// frame. Outside IDLE only leg bones (mask 1) take it, so the upper body keeps the action.
		if (moving && entity.gaitWeight() > 0.01F) {
			String requested = entity.m_20142_() ? "run" : entity.footwork();
			SoldatRig.Clip clip = rig.clip(requested);
			apply(clip, entity.gaitPhase(partialTick) * clip.length(), entity.gaitWeight(),
				action != SoldatAction.IDLE ? 1 : 0);
		}
		rebuild();
		// Must follow rebuild, because aimRifle reads the matrices.
		if (entity.rifleAimed()) aimRifle(entity.aimPoint());
	}

	/**
	 * Blends one clip into parts by weight. Mask 0 touches every bone, 1 only thighs, shins, feet
	 * and coat, and 2 only arms, forearms and hands. Rotation blends in degrees: the current
	 * radians times 57.295776 are lerped toward rest plus track, then converted back. Position
	 * aims at the rest offset from the parent plus track. Scale is set outright and ignores
	 * weight.
	 */
	private void apply(SoldatRig.Clip clip, float time, float weight, int mask) {
		time = clip.time(time);
		for (SoldatRig.Bone bone : rig.bones()) {
			String name = bone.name();
			if (mask == 1 && !name.endsWith("_thigh") && !name.endsWith("_shin")
				&& !name.endsWith("_foot") && !name.endsWith("_coat")) continue;
			if (mask == 2 && !name.endsWith("_arm") && !name.endsWith("_forearm")
				&& !name.endsWith("_hand")) continue;
			Part part = parts.get(name);
			Map<String, SoldatRig.Track> tracks = clip.tracks().get(name);
			if (tracks == null) continue;
			for (int axis = 0; axis < 3; axis++) {
				if (tracks.containsKey("rotation")) {
					float pose = bone.rotation()[axis] + tracks.get("rotation").value(time, axis);
					part.rotation.setComponent(axis, Mth.m_14189_(weight,
						part.rotation.get(axis) * 57.295776F, pose) * (float) (Math.PI / 180.0));
				}
				if (tracks.containsKey("position")) {
					float pose = bone.origin()[axis];
					if (bone.parent() != null) {
						String parent = bone.parent();
						pose -= rig.bones().stream().filter(candidate -> candidate.name().equals(parent))
							.findFirst().orElseThrow().origin()[axis];
					}
					pose += tracks.get("position").value(time, axis);
					part.position.setComponent(axis, Mth.m_14179_(weight, part.position.get(axis), pose));
				}
				if (tracks.containsKey("scale")) part.scale.setComponent(axis, tracks.get("scale").value(time, axis));
			}
		}
	}

	/**
	 * Each bone's matrix is its parent's matrix times translate, then rotate Z, Y, X, then scale.
	 * rig.bones() must list every parent before its children, since the parent's matrix has to be
	 * in the map already.
	 */
	private void rebuild() {
		matrices.clear();
		for (SoldatRig.Bone bone : rig.bones()) {
			Part part = parts.get(bone.name());
			Matrix4f matrix = bone.parent() == null ? new Matrix4f()
				: new Matrix4f(matrices.get(bone.parent()));
			matrices.put(bone.name(), matrix.translate(part.position)
				.rotateZYX(part.rotation.z, part.rotation.y, part.rotation.x)
				.scale(part.scale));
		}
	}

	/**
	 * Turns the chest toward the world point step by step: 5 passes within 6 (36 squared) of the
	 * origin, else 2. Each pass compares the muzzle's -Z direction with the direction from muzzle
	 * to target in model pixels, caps the correction at 1.134464 radians, and folds it into the
	 * chest rotation before rebuilding.
	 */
	private void aimRifle(Vec3 world) {
		int iterations = world.m_82557_(origin) < 36.0D ? 5 : 2;
		for (int step = 0; step < iterations; step++) {
			Vector3f currentDirection = matrices.get("muzzle").transformDirection(new Vector3f(0.0F, 0.0F, -1.0F)).normalize();
			Vector3f muzzle = matrices.get("muzzle").transformPosition(new Vector3f());
			Vector3f desiredDirection = local(world.m_82546_(origin)).mul(16.0F).sub(muzzle).normalize();
			// A target exactly at the muzzle gives a zero vector, and normalizing it yields NaN,
			// so aiming stops.
			if (!Float.isFinite(desiredDirection.x)) return;
			Quaternionf delta = new Quaternionf().rotationTo(currentDirection, desiredDirection);
			float angle = 2.0F * (float) Math.acos(Mth.m_14036_(Math.abs(delta.w), 0.0F, 1.0F));
			float limit = 1.134464F;
			// Slerp from identity by limit/angle shrinks the correction to exactly the limit.
			if (angle > limit) delta = new Quaternionf().slerp(delta, limit / angle);
			String parentName = rig.bones().stream().filter(candidate -> candidate.name().equals("chest"))
				.findFirst().orElseThrow().parent();
			Quaternionf parent = matrices.get(parentName).getUnnormalizedRotation(new Quaternionf());
			Part chest = parts.get("chest");
			Quaternionf current = new Quaternionf().rotationZYX(chest.rotation.z, chest.rotation.y, chest.rotation.x);
			// parent⁻¹ · delta · parent expresses the model-space correction in the chest's parent
			// frame, applied on top of the chest's current rotation.
			new Quaternionf(parent).invert().mul(delta).mul(parent).mul(current)
				.getEulerAnglesZYX(chest.rotation);
			rebuild();
		}
	}

	/**
	 * Maps a world offset into model space by yaw. The matrix [[cos, sin], [sin, -cos]] is its own
	 * inverse, so world uses the same formula to map back; at yaw 0, (x, y, z) becomes (x, y, -z).
	 */
	private Vector3f local(Vec3 direction) {
		double angle = Math.toRadians(yaw);
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		return new Vector3f((float) (cos * direction.f_82479_ + sin * direction.f_82481_),
			(float) direction.f_82480_, (float) (sin * direction.f_82479_ - cos * direction.f_82481_));
	}

	private Vec3 world(Vector3f direction) {
		double angle = Math.toRadians(yaw);
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		return new Vec3(cos * direction.x + sin * direction.z, direction.y,
			sin * direction.x - cos * direction.z);
	}

	/**
	 * Takes a point in pixels in the bone's space, transforms it to model space, rotates it by
	 * yaw, scales it by 1/16 and adds origin.
	 */
	public Vec3 socket(String bone, float pixelX, float pixelY, float pixelZ) {
		Vector3f local = new Vector3f(pixelX, pixelY, pixelZ);
		local = matrices.get(bone).transformPosition(local);
		return origin.m_82549_(world(local).m_82490_(1.0D / 16.0D));
	}

	/**
	 * The bone's -Z axis rotated into world space and normalized.
	 */
	public Vec3 direction(String bone) {
		return world(matrices.get(bone).transformDirection(new Vector3f(0.0F, 0.0F, -1.0F))).m_82541_();
	}
}
