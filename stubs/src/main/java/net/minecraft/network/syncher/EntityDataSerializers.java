// Stand-in for net.minecraft.network.syncher.EntityDataSerializers (Minecraft 1.20.1): the value kinds the mod syncs.
package net.minecraft.network.syncher;

import org.joml.Vector3f;

/**
 * These only copy values; Minecraft's serializers also write and read them on the network.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> f_135028_ = EntityDataSerializer.of(v -> v);
    public static final EntityDataSerializer<Float> f_135029_ = EntityDataSerializer.of(v -> v);
    public static final EntityDataSerializer<Boolean> f_135035_ = EntityDataSerializer.of(v -> v);
    public static final EntityDataSerializer<Long> f_244073_ = EntityDataSerializer.of(v -> v);
    public static final EntityDataSerializer<Vector3f> f_268676_ = EntityDataSerializer.of(Vector3f::new);

    private EntityDataSerializers() {
    }
}
