// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Values by accessor id, with the defaults they were defined with. Ids are numbered per class,
 * following on from the class's superclass.
 */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID_BY_CLASS = new HashMap<>();
    private final Map<Integer, DataItem<?>> items;

    private SynchedEntityData(Map<Integer, DataItem<?>> items) {
        this.items = items;
    }

    /**
     * Ids here have no upper limit, unlike Minecraft, which rejects an accessor id above its fixed
     * cap.
     */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id = lastId(owner) + 1;
        LAST_ID_BY_CLASS.put(owner, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    private static int lastId(Class<?> owner) {
        if (LAST_ID_BY_CLASS.containsKey(owner)) {
            return LAST_ID_BY_CLASS.get(owner);
        }
        return owner.getSuperclass() == null ? -1 : lastId(owner.getSuperclass());
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        DataItem<T> item = (DataItem<T>) items.get(accessor.id());
        if (item == null) {
            throw new IllegalArgumentException("Data value id not defined: " + accessor.id());
        }
        return item;
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return item(accessor).value;
    }

    /**
     * The value is only stored in this stub, unlike Minecraft, which marks a changed value dirty
     * for sending and tells the entity about the update.
     */
    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        item(accessor).value = value;
    }

    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> values = new ArrayList<>();
        for (DataItem<?> item : items.values()) {
            if (!Objects.equals(item.value, item.initialValue)) {
                values.add(item.toValue());
            }
        }
        return values.isEmpty() ? null : values;
    }

    /**
     * No serializer check is made here, unlike Minecraft, which throws when a value's serializer
     * differs from the defined one; an id that was never defined fails on null.
     */
    @SuppressWarnings("unchecked")
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> value : values) {
            ((DataItem<Object>) items.get(value.id())).value = value.value();
        }
    }

    private static final class DataItem<T> {
        private final EntityDataAccessor<T> accessor;
        private final T initialValue;
        private T value;

        private DataItem(EntityDataAccessor<T> accessor, T initialValue) {
            this.accessor = accessor;
            this.initialValue = initialValue;
            this.value = initialValue;
        }

        private DataValue<T> toValue() {
            return new DataValue<>(accessor.id(), accessor.serializer(), value);
        }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    }

    public static class Builder {
        private final Map<Integer, DataItem<?>> items = new HashMap<>();

        public Builder(Object owner) {
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (items.containsKey(accessor.id())) {
                throw new IllegalArgumentException("Duplicate id value for " + accessor.id());
            }
            items.put(accessor.id(), new DataItem<>(accessor, value));
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(items);
        }
    }
}
