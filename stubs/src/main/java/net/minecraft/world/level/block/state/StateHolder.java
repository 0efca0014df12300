// Stand-in for net.minecraft.world.level.block.state.StateHolder (Minecraft 1.20.1): an owner with property values.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    protected final Map<Property<?>, Comparable<?>> values;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Map.copyOf(values);
    }

    public <T extends Comparable<T>, V extends T> S m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property))
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        // Vanilla throws when the value is not one the property allows, but this stub accepts any
        // value, so a level of 20 becomes a new state.
        java.util.HashMap<Property<?>, Comparable<?>> changed = new java.util.HashMap<>(values);
        changed.put(property, value);
        return withValues(changed);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return (T) value;
    }

    protected abstract S withValues(Map<Property<?>, Comparable<?>> values);

    @Override
    public boolean equals(Object o) {
        return o instanceof StateHolder<?, ?> s && s.owner == owner && s.values.equals(values);
    }

    @Override
    public int hashCode() { return System.identityHashCode(owner) * 31 + values.hashCode(); }
}
