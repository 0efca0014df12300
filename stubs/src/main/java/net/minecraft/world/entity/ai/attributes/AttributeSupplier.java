// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeSupplier (Minecraft 1.20.1): the attribute
// base values an entity type starts with.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

public class AttributeSupplier {
    private final Map<Attribute, Double> values;

    AttributeSupplier(Map<Attribute, Double> values) {
        this.values = Map.copyOf(values);
    }

    public double m_22245_(Attribute attribute) {
        Double value = values.get(attribute);
        if (value == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return value;
    }

    public Map<Attribute, Double> values() { return values; }

    public static class Builder {
        private final Map<Attribute, Double> values = new HashMap<>();

        public Builder m_22268_(Attribute attribute, double value) {
            values.put(attribute, value);
            return this;
        }

        public Builder m_22266_(Attribute attribute) { return m_22268_(attribute, attribute.m_22082_()); }

        public AttributeSupplier m_22265_() { return new AttributeSupplier(values); }
    }
}
