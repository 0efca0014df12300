// Stand-in for net.minecraftforge.common.ForgeConfigSpec (Forge 47): a config of typed values with
// defaults and ranges. With no file on disk every value holds its default until set.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class ForgeConfigSpec {
    private final Map<String, ConfigValue<?>> values;
    private boolean loaded;

    private ForgeConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = Collections.unmodifiableMap(values);
    }

    public Map<String, ConfigValue<?>> values() { return values; }

    public boolean isLoaded() { return loaded; }

    /** Loads every value at its default, as Forge does for a new world's config file. */
    public void loadDefaults() {
        for (ConfigValue<?> value : values.values()) value.reset();
        loaded = true;
    }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final List<String> comment = new ArrayList<>();

        public Builder comment(String... lines) {
            Collections.addAll(comment, lines);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(this, path, defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(this, path, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(this, path, defaultValue, min, max));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            if (values.containsKey(value.getPath())) throw new IllegalArgumentException("Duplicate config key " + value.getPath());
            values.put(value.getPath(), value);
            comment.clear();
            return value;
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(new LinkedHashMap<>(values));
            for (ConfigValue<?> value : values.values()) value.spec = spec;
            return spec;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final String comment;
        private final T defaultValue;
        private ForgeConfigSpec spec;
        private T value;

        ConfigValue(Builder builder, String path, T defaultValue) {
            this.path = path;
            this.comment = String.join("\n", builder.comment);
            this.defaultValue = defaultValue;
        }

        /**
         * Forge's getPath returns the dotted path split into a list of segments; this stub returns
         * the whole path as one string.
         */
        public String getPath() { return path; }

        public String comment() { return comment; }

        public T getDefault() { return defaultValue; }

        @Override
        public T get() {
            if (spec == null || !spec.loaded) throw new IllegalStateException("Cannot get config value before config is loaded.");
            return value;
        }

        public void set(T newValue) {
            // This stub rejects a null or out-of-range value and lets a value be set before
            // loading; Forge's set needs a loaded config and writes the value without checking its
            // range.
            if (!valid(newValue)) throw new IllegalArgumentException(path + " out of range: " + newValue);
            value = newValue;
        }

        boolean valid(T candidate) { return candidate != null; }

        void reset() { value = defaultValue; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder builder, String path, boolean defaultValue) {
            super(builder, path, defaultValue);
        }
    }

    /** A value that must stay within [min, max]. */
    static class RangedValue<T extends Comparable<T>> extends ConfigValue<T> {
        private final T min;
        private final T max;

        RangedValue(Builder builder, String path, T defaultValue, T min, T max) {
            super(builder, path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        boolean valid(T candidate) { return candidate != null && candidate.compareTo(min) >= 0 && candidate.compareTo(max) <= 0; }
    }

    public static class IntValue extends RangedValue<Integer> {
        IntValue(Builder builder, String path, int defaultValue, int min, int max) {
            super(builder, path, defaultValue, min, max);
        }
    }

    public static class DoubleValue extends RangedValue<Double> {
        DoubleValue(Builder builder, String path, double defaultValue, double min, double max) {
            super(builder, path, defaultValue, min, max);
        }
    }
}
