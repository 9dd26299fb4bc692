// Plain stand-in for NeoForge, written from LeashAll's calls; not NeoForge's code.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;

import net.neoforged.fml.config.IConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Typed values at paths of a TOML config, each with a default, a check and a comment.
 */
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedConfig config;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        for (ConfigValue<?> value : values) {
            value.spec = this;
        }
    }

    /**
     * Only fills in invalid or missing values and absent comments here; the real spec also drops
     * keys it does not define.
     */
    @Override
    public boolean correct(CommentedConfig target) {
        boolean changed = false;
        for (ConfigValue<?> value : values) {
            if (!value.isValid(target.get(value.path))) {
                target.set(value.path, value.defaultSupplier.get());
                changed = true;
            }
            if (value.comment != null && target.getComment(value.path) == null) {
                target.setComment(value.path, value.comment);
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void acceptConfig(CommentedConfig newConfig) {
        this.config = newConfig;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            this.comment = " " + String.join("\n ", lines);
            return this;
        }

        /**
         * Ignores the key in this stub; the real builder stores it for the in-game config screen.
         */
        public Builder translation(String key) {
            return this;
        }

        /**
         * A no-op here; the real builder marks the next value as needing a world restart to take
         * effect.
         */
        public Builder worldRestart() {
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = this.comment;
            this.comment = null;
            values.add(value);
            return value;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(List.of(path), () -> defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(
            List<String> path,
            Supplier<List<? extends T>> defaultSupplier,
            Predicate<Object> elementValidator
        ) {
            return add(new ConfigValue<>(path, defaultSupplier,
                raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(List.of(path), () -> defaultValue,
                raw -> raw instanceof Number number && number.longValue() >= min && number.longValue() <= max));
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T result = consumer.apply(this);
            return Pair.of(result, new ModConfigSpec(List.copyOf(values)));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        String comment;
        ModConfigSpec spec;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
        }

        boolean isValid(Object raw) {
            return raw != null && validator.test(raw);
        }

        @SuppressWarnings("unchecked")
        protected Object raw() {
            if (spec == null || spec.config == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            Object raw = spec.config.get(path);
            return isValid(raw) ? raw : defaultSupplier.get();
        }

        @Override
        @SuppressWarnings("unchecked")
        public T get() {
            return (T) raw();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Supplier<Boolean> defaultSupplier) {
            super(path, defaultSupplier, raw -> raw instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, Supplier<Integer> defaultSupplier, Predicate<Object> validator) {
            super(path, defaultSupplier, validator);
        }

        @Override
        public Integer get() {
            return ((Number) raw()).intValue();
        }
    }
}
