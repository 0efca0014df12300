/*
 * Loads the rig JSON once and caches it, and turns named rig sockets into world positions for an
 * AliceEntity. get parses the resource into SoldatRig.Data plus a map from bone name to vertex
 * arrays; vertices and socket call get first, so the cache is filled before use.
 */
package net.dorvavan.doomedsoldats;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class AliceRig {
    private static SoldatRig.Data data;
    private static Map<String, float[]> geometry;
    private AliceRig() {}

    /**
     * Synchronized so concurrent first calls parse once; a missing resource or read error throws
     * and leaves data null, so the next call retries.
     */
    public static synchronized SoldatRig.Data get() {
        if (data == null) {
            try (InputStream stream = AliceRig.class.getResourceAsStream("/assets/doomedsoldats/rig/alice.json")) {
                if (stream == null) throw new IllegalStateException("Alice rig missing");
                Gson gson = new Gson();
                JsonElement json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
                data = gson.fromJson(json, SoldatRig.Data.class);
                geometry = new HashMap<>();
                json.getAsJsonObject().getAsJsonObject("geometry").entrySet().forEach(entry ->
                        geometry.put(entry.getKey(), gson.fromJson(entry.getValue(), float[].class)));
            } catch (IOException error) {
                throw new IllegalStateException(error);
            }
        }
        return data;
    }

    /**
     * Returns null for a bone absent from the geometry object.
     */
    public static float[] vertices(String bone) { get(); return geometry.get(bone); }

    /**
     * The offset is evaluated in the current clip at the current action time with the mob's pitch,
     * then rotated by yaw and scaled at 16 units per block.
     */
    public static Vec3 socket(AliceEntity alice, String name) {
        Vector3f offset = SoldatRig.socket(get(), get().clip(alice.action().clip), alice.actionSeconds(0f), name,
                new Vector3f(), alice.m_146909_(), 0);
        double angle = Math.toRadians(alice.m_146908_());
        double cos = Math.cos(angle), sin = Math.sin(angle);
        // At yaw 0, an offset (x, y, z) becomes (x, y, -z)/16 added to the position.
        return alice.m_20182_().m_82520_((cos * offset.x + sin * offset.z) / 16.0, offset.y / 16.0f, (sin * offset.x - cos * offset.z) / 16.0);
    }
}
