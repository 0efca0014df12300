// Stand-in for net.minecraft.world.level.GameRules (Minecraft 1.20.1): the boolean rules the mod and host read.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key<BooleanValue> f_46132_ = new Key<>("mobGriefing", true);
    public static final Key<BooleanValue> f_254705_ = new Key<>("tntExplosionDropDecay", false);
    public static final Key<BooleanValue> f_254629_ = new Key<>("mobExplosionDropDecay", true);
    public static final Key<BooleanValue> f_254692_ = new Key<>("blockExplosionDropDecay", true);
    public static final Key<BooleanValue> f_46135_ = new Key<>("doTileDrops", true);
    private final Map<Key<BooleanValue>, BooleanValue> values = new HashMap<>();

    public BooleanValue m_46170_(Key<BooleanValue> key) {
        return values.computeIfAbsent(key, k -> new BooleanValue(k.defaultValue));
    }

    public boolean m_46207_(Key<BooleanValue> key) { return m_46170_(key).m_46223_(); }

    public record Key<T>(String name, boolean defaultValue) {
    }

    public static class BooleanValue {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean m_46223_() { return value; }

        /**
         * This stub only stores the value, while vanilla also runs the rule's change callback with
         * the server.
         */
        public void m_46246_(boolean newValue, net.minecraft.server.MinecraftServer server) { value = newValue; }
    }
}
