// Stand-in for net.minecraft.network.syncher.SynchedEntityData (Minecraft 1.20.1): an entity's values that
// the server sends to clients. Ids are numbered per class hierarchy, as vanilla numbers them.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();
    private final Entity entity;
    /**
     * No lock guards this map, while Minecraft guards its entries with a read-write lock.
     */
    private final Map<Integer, Item<?>> items = new TreeMap<>();
    private boolean dirty;

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner,
                                                                 EntityDataSerializer<T> serializer) {
        // Ids grow without limit here, while Minecraft throws once an id passes 254.
        int id;
        if (NEXT_ID.containsKey(owner)) {
            id = NEXT_ID.get(owner) + 1;
        } else {
            int parent = 0;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass())
                if (NEXT_ID.containsKey(c)) {
                    parent = NEXT_ID.get(c) + 1;
                    break;
                }
            id = parent;
        }
        NEXT_ID.put(owner, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (items.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id() + "!");
        items.put(key.id(), new Item<>(key, value));
    }

    @SuppressWarnings("unchecked")
    private <T> Item<T> item(EntityDataAccessor<T> key) {
        Item<?> item = items.get(key.id());
        if (item == null) throw new IllegalArgumentException("Unknown data id " + key.id() + " on " + entity);
        return (Item<T>) item;
    }

    public <T> T m_135370_(EntityDataAccessor<T> key) { return item(key).value; }

    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        Item<T> item = item(key);
        if (!java.util.Objects.equals(item.value, value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            entity.m_7350_(key);
        }
    }

    /** Copies every value of another entity's data (the host's stand-in for the sync packet). */
    public void copyFrom(SynchedEntityData other) {
        for (Item<?> theirs : other.items.values()) copy(theirs);
        other.dirty = false;
    }

    private <T> void copy(Item<T> theirs) {
        Item<?> mine = items.get(theirs.key.id());
        if (mine == null) return;
        T value = theirs.key.serializer().m_7020_(theirs.value);
        if (!java.util.Objects.equals(mine.value, value)) {
            @SuppressWarnings("unchecked") Item<T> typed = (Item<T>) mine;
            typed.value = value;
            entity.m_7350_(theirs.key);
        }
    }

    private static final class Item<T> {
        final EntityDataAccessor<T> key;
        T value;
        boolean dirty;

        Item(EntityDataAccessor<T> key, T value) {
            this.key = key;
            this.value = value;
        }
    }
}
