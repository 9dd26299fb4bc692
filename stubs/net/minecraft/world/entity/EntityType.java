// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.world.entity;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final Set<TagKey<EntityType<?>>> tags;

    public EntityType(EntityFactory<T> factory, float width, float height, Set<TagKey<EntityType<?>>> tags) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.tags = tags;
    }

    /**
     * Returns null for types that are not made this way (players, knots, items).
     */
    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.create(this, level);
    }

    /**
     * Tags are the fixed set given at construction, unlike Minecraft, where a type's tags come
     * from loaded tag data.
     */
    public boolean is(TagKey<EntityType<?>> tag) {
        return tags.contains(tag);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
