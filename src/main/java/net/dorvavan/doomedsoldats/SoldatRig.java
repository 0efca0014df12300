/*
 * Loads a bone hierarchy with keyframed clips from a packaged JSON resource and works out where a
 * point fixed to a bone sits at a given clip time. get parses the file once and caches it. socket
 * walks the bones in list order, combining each parent's matrix with the bone's offset and
 * rotation, adds an aim adjustment on the chest, and transforms the requested point. Clip also
 * turns its length and event times into counts of twentieths of a second.
 */
package net.dorvavan.doomedsoldats;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class SoldatRig {
    public record Cube(String name, float[] from, float[] to, int[] uv_offset) {}
    public record Bone(String name, String parent, float[] origin, float[] rotation, List<Cube> cubes) {}
    public record Event(String name, float time) {}

    public record Track(float[] times, float[][] values) {
        /**
         * Times must be ascending for the binary search. Times before the first key or after the
         * last are clamped, and times between keys blend linearly: times {0, 1} with values 0 and
         * 10 give 2.5 at time 0.25.
         */
        public float value(float time, int axis) {
            int found = Arrays.binarySearch(times, time);
            if (found >= 0) return values[found][axis];
            int next = -found - 1;
            if (next == 0) return values[0][axis];
            if (next >= times.length) return values[values.length - 1][axis];
            float alpha = (time - times[next - 1]) / (times[next] - times[next - 1]);
            return values[next - 1][axis] +
                    alpha * (values[next][axis] - values[next - 1][axis]);
        }
    }

    public record Clip(float length, boolean loop, Map<String, Map<String, Track>> tracks,
            List<Event> events) {
        /**
         * Seconds times 20, rounded up, minus a tiny margin so float error just above a whole
         * number adds no tick: 0.5 s gives 10, and the result is never below 1.
         */
        public int ticks() { return Math.max(1, (int) Math.ceil(length * 20.0F - 0.0001)); }
        public int eventTick(String name) {
            // The first event with that name, converted the same way as ticks; -1 when no event
            // has it.
            return events.stream().filter(event -> event.name.equals(name)).findFirst()
                    .map(event -> Math.max(1, (int) Math.ceil(event.time * 20.0F - 0.0001)))
                    .orElse(-1);
        }
        public float time(float seconds) {
            // Looping clips wrap with modulo and other clips clamp to [0, length]; negative
            // seconds become 0 either way.
            return loop ? Math.max(0.0F, seconds) % length : Math.max(0.0F, Math.min(length, seconds));
        }
    }

    public record Data(int version, int texture_width, int texture_height, List<Bone> bones,
            Map<String, Clip> clips) {
        public Clip clip(String name) {
            Clip clip = clips.get(name);
            if (clip == null) throw new IllegalArgumentException("Missing Soldat animation: " + name);
            return clip;
        }

        public Bone bone(String name) {
            for (Bone bone : bones) if (bone.name().equals(name)) return bone;
            throw new IllegalArgumentException("Missing Soldat bone: " + name);
        }
    }

    private static final Gson GSON = new Gson();
    static volatile Data current;

    private SoldatRig() {}

    public static Vector3f socket(Data data, Clip clip, float seconds, String boneName,
            Vector3f localPoint, float aimPitch, float aimYaw) {
        Map<String, Matrix4f> matrices = new HashMap<>();
        Map<String, Bone> definitions = new HashMap<>();
        float time = clip.time(seconds);
        // A parent must come before its children in the list, because its origin and matrix are
        // read from maps filled by earlier iterations.
        for (Bone bone : data.bones) {
            float[] parentOrigin = bone.parent == null ? new float[] {0, 0, 0} :
                    definitions.get(bone.parent).origin;
            Map<String, Track> channels = clip.tracks.getOrDefault(bone.name, Map.of());
            float[] position = new float[3];
            float[] rotation = new float[3];
            for (int axis = 0; axis < 3; axis++) {
                // Position is the bone's offset from its parent's origin plus the animated
                // position; rotations are degrees added to the rest pose.
                position[axis] = bone.origin[axis] - parentOrigin[axis] +
                        (channels.containsKey("position") ?
                                channels.get("position").value(time, axis) : 0.0F);
                rotation[axis] = bone.rotation[axis] +
                        (channels.containsKey("rotation") ?
                                channels.get("rotation").value(time, axis) : 0.0F);
            }
            if (bone.name.equals("chest")) {
                // The chest takes the aim, with pitch subtracted on X and yaw added on Y, and
                // bones whose matrices copy it follow along.
                rotation[0] -= aimPitch;
                rotation[1] += aimYaw;
            }
            Matrix4f transform = bone.parent == null ? new Matrix4f() :
                    new Matrix4f(matrices.get(bone.parent));
            transform.translate(position[0], position[1], position[2])
                    .rotateZYX((float) Math.toRadians(rotation[2]),
                            (float) Math.toRadians(rotation[1]),
                            (float) Math.toRadians(rotation[0]));
            matrices.put(bone.name, transform);
            definitions.put(bone.name, bone);
        }
        // localPoint is copied, so the caller's vector is left unchanged.
        return matrices.get(boneName).transformPosition(new Vector3f(localPoint));
    }

    /**
     * Synchronized lazy load. A missing resource or read failure throws IllegalStateException and
     * leaves current null, so the next call tries again.
     */
    public static synchronized Data get() {
        if (current == null) {
            try (InputStream stream = SoldatRig.class.getResourceAsStream(
                    "/assets/doomedsoldats/rig/soldat.json")) {
                if (stream == null) throw new IllegalStateException("Soldat rig was not packaged");
                current = GSON.fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), Data.class);
            } catch (IOException error) {
                throw new IllegalStateException("Cannot load Soldat rig", error);
            }
        }
        return current;
    }
}
