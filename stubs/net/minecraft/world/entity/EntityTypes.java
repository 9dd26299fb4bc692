// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.world.entity;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.entity.vehicle.minecart.Minecart;

public final class EntityTypes {
    public static final EntityType<Mob> COW = mob("cow", 0.9F, 1.4F, Set.of());
    public static final EntityType<Mob> ZOMBIE = mob("zombie", 0.6F, 1.95F, Set.of(EntityTypeTags.UNDEAD));
    public static final EntityType<Mob> SLIME = mob("slime", 0.52F, 0.52F, Set.of());
    public static final EntityType<Mob> MAGMA_CUBE = mob("magma_cube", 0.52F, 0.52F, Set.of());
    public static final EntityType<Mob> GHAST = mob("ghast", 4.0F, 4.0F, Set.of());
    public static final EntityType<Mob> BLAZE = mob("blaze", 0.6F, 1.8F, Set.of());
    public static final EntityType<Mob> ENDER_DRAGON = mob("ender_dragon", 16.0F, 8.0F, Set.of());
    public static final EntityType<Mob> BAT = mob("bat", 0.5F, 0.9F, Set.of());
    public static final EntityType<Mob> BEE = mob("bee", 0.7F, 0.6F, Set.of());
    public static final EntityType<Mob> ALLAY = mob("allay", 0.35F, 0.6F, Set.of());
    public static final EntityType<Mob> PHANTOM = mob("phantom", 0.9F, 0.5F, Set.of(EntityTypeTags.UNDEAD));
    public static final EntityType<Mob> SQUID = mob("squid", 0.8F, 0.8F, Set.of());
    public static final EntityType<Mob> GLOW_SQUID = mob("glow_squid", 0.8F, 0.8F, Set.of());
    public static final EntityType<Player> PLAYER = register("player", new EntityType<>(null, 0.6F, 1.8F, Set.of()));
    public static final EntityType<Boat> OAK_BOAT = register("oak_boat", new EntityType<>(Boat::new, 1.375F, 0.5625F, Set.of()));
    public static final EntityType<Minecart> MINECART = register("minecart", new EntityType<>(Minecart::new, 0.98F, 0.7F, Set.of()));
    public static final EntityType<LeashFenceKnotEntity> LEASH_KNOT = register("leash_knot", new EntityType<>(null, 0.375F, 0.5F, Set.of()));
    public static final EntityType<ItemEntity> ITEM = register("item", new EntityType<>(null, 0.25F, 0.25F, Set.of()));

    private EntityTypes() {
    }

    /**
     * Every type made here builds a plain Mob, unlike Minecraft, where each of these types has its
     * own entity class; their tag sets hold only what is passed, so UNDEAD is the only tag any
     * type carries.
     */
    private static EntityType<Mob> mob(String name, float width, float height, Set<TagKey<EntityType<?>>> tags) {
        return register(name, new EntityType<>(Mob::new, width, height, tags));
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType<T> type) {
        return BuiltInRegistries.ENTITY_TYPE.register(Identifier.withDefaultNamespace(name), type);
    }
}
