// Stand-in for the host class net.minecraftforge.common.ForgeConfigSpec: holds only what this mod calls.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ForgeConfigSpec {
    private volatile boolean loaded;

    /**
     * Both maps are dropped in this stub, unlike Forge, which keeps the values and comments to
     * write and correct the config file.
     */
    private ForgeConfigSpec(Map<String, ConfigValue<?>> values, Map<String, String> comments) {
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Stand-in internal: called when the spec is registered; from then on each value answers. */
    public void afterLoad() {
        loaded = true;
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final Map<String, String> comments = new LinkedHashMap<>();
        private final List<ConfigValue<?>> pending = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = this.comment == null ? comment : this.comment + "\n" + comment;
            return this;
        }

        public Builder push(String path) {
            return push(Arrays.asList(path.split("\\.")));
        }

        public Builder push(List<String> path) {
            String joined = String.join(".", currentPath) + (currentPath.isEmpty() ? "" : ".") + String.join(".", path);
            takeComment(joined);
            currentPath.addAll(path);
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private void takeComment(String path) {
            if (comment != null) comments.put(path, comment);
            comment = null;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            String full = ((ConfigValue<?>) value).path;
            if (values.containsKey(full)) throw new IllegalArgumentException("Config path defined twice: " + full);
            takeComment(full);
            values.put(full, value);
            pending.add(value);
            return value;
        }

        private String full(String path) {
            return currentPath.isEmpty() ? path : String.join(".", currentPath) + "." + path;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(full(path), defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            checkRange(path, defaultValue, min, max);
            return add(new IntValue(full(path), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            checkRange(path, defaultValue, min, max);
            return add(new DoubleValue(full(path), defaultValue, min, max));
        }

        private static <N extends Comparable<N>> void checkRange(String path, N value, N min, N max) {
            if (min.compareTo(max) > 0) throw new IllegalArgumentException("Range min must be less then max for " + path);
            if (value.compareTo(min) < 0 || value.compareTo(max) > 0) {
                throw new IllegalArgumentException("Default " + value + " of " + path + " is outside [" + min + ", " + max + "]");
            }
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(full(path), () -> defaultValue,
                    v -> v instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        public ForgeConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalArgumentException("Config builder not terminated, missing pop: " + currentPath);
            ForgeConfigSpec spec = new ForgeConfigSpec(new LinkedHashMap<>(values), new LinkedHashMap<>(comments));
            for (ConfigValue<?> v : pending) v.spec = spec;
            pending.clear();
            return spec;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        private ForgeConfigSpec spec;
        private T value;
        private boolean set;

        ConfigValue(String path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
        }

        /**
         * Answers the value last passed to set, else the default; Forge instead reads the loaded
         * config file and caches what it finds.
         */
        @Override
        public T get() {
            if (spec == null) throw new IllegalStateException("Cannot get config value before spec is built");
            if (!spec.isLoaded()) throw new IllegalStateException("Cannot get config value before config is loaded.");
            return set ? value : getDefault();
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        /**
         * The value stays in memory only in this stub; Forge writes it into the loaded config.
         */
        public void set(T newValue) {
            if (!validator.test(newValue)) throw new IllegalArgumentException("Invalid value " + newValue + " for " + path);
            value = newValue;
            set = true;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, () -> defaultValue, v -> v instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, int min, int max) {
            super(path, () -> defaultValue, v -> v instanceof Integer i && i >= min && i <= max);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double defaultValue, double min, double max) {
            super(path, () -> defaultValue, v -> v instanceof Double d && d >= min && d <= max);
        }
    }
}
