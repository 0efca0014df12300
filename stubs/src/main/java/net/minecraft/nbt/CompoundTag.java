// Stand-in for net.minecraft.nbt.CompoundTag (Minecraft 1.20.1): a map of named values.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Values are stored as their plain Java type (Integer, Long, Double, Float, Boolean, String,
 * int[]) or as a nested Tag; getters answer the vanilla default (0, false, "", empty) when a key is
 * missing or holds another type.
 */
public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Set<String> m_128431_() { return values.keySet(); }

    public boolean m_128441_(String key) { return values.containsKey(key); }

    public void m_128473_(String key) { values.remove(key); }

    public Tag m_128365_(String key, Tag tag) {
        Object old = values.put(key, tag);
        return old instanceof Tag t ? t : null;
    }

    public void m_128405_(String key, int v) { values.put(key, v); }

    public void m_128356_(String key, long v) { values.put(key, v); }

    public void m_128347_(String key, double v) { values.put(key, v); }

    public void m_128350_(String key, float v) { values.put(key, v); }

    public void m_128376_(String key, short v) { values.put(key, (int) v); }

    public void m_128379_(String key, boolean v) { values.put(key, v); }

    public void m_128359_(String key, String v) { values.put(key, v); }

    /** UUIDs are stored as four ints, as vanilla does. */
    public void m_128362_(String key, UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        values.put(key, new int[]{(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
    }

    public boolean m_128403_(String key) { return values.get(key) instanceof int[] a && a.length == 4; }

    public UUID m_128342_(String key) {
        if (!(values.get(key) instanceof int[] a) || a.length != 4)
            throw new IllegalArgumentException("Expected UUID-Tag to be of length 4, but found nothing");
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    /**
     * Truncates toward zero, so -1.5 gives -1, whereas Minecraft floors a double or float tag and
     * gives -2.
     */
    public int m_128451_(String key) { return values.get(key) instanceof Number n ? n.intValue() : 0; }

    public long m_128454_(String key) { return values.get(key) instanceof Number n ? n.longValue() : 0L; }

    public double m_128459_(String key) { return values.get(key) instanceof Number n ? n.doubleValue() : 0.0; }

    public float m_128457_(String key) { return values.get(key) instanceof Number n ? n.floatValue() : 0.0F; }

    /**
     * Only a stored Boolean counts; Minecraft keeps booleans as bytes, so there any nonzero number
     * reads true and getInt on a boolean key gives 1, not 0 as here.
     */
    public boolean m_128471_(String key) { return values.get(key) instanceof Boolean b && b; }

    public String m_128461_(String key) { return values.get(key) instanceof String s ? s : ""; }

    public CompoundTag m_128469_(String key) {
        return values.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public ListTag m_128437_(String key) {
        return values.get(key) instanceof ListTag tag ? tag : new ListTag();
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        for (Map.Entry<String, Object> e : values.entrySet()) copy.values.put(e.getKey(), copyOf(e.getValue()));
        return copy;
    }

    private static Object copyOf(Object value) {
        if (value instanceof Tag tag) return tag.m_6426_();
        if (value instanceof int[] a) return a.clone();
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CompoundTag other) || !values.keySet().equals(other.values.keySet())) return false;
        for (String key : values.keySet()) {
            Object a = values.get(key), b = other.values.get(key);
            if (a instanceof int[] x && b instanceof int[] y ? !java.util.Arrays.equals(x, y) : !a.equals(b)) return false;
        }
        return true;
    }

    /**
     * Hashes the keys only, while Minecraft hashes keys and values.
     */
    @Override
    public int hashCode() { return values.keySet().hashCode(); }

    @Override
    public String toString() { return values.toString(); }
}
