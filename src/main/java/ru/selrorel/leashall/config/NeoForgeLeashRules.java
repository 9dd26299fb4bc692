/*
 * Decides whether a player may leash a given entity using a LeashAllSettings snapshot. A target is
 * first checked against the block and allow lists, then against the player's leash limit, and
 * canLeash returns false if either check fails. The list check parses the raw config strings into
 * ids and tags on every call. The limit check counts what the player already holds by walking
 * every entity in every server level, covering both leashes held through a Mob and custom holders
 * recorded through NeoForgeCustomLeashData.
 */
package ru.selrorel.leashall.config;

import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

import ru.selrorel.leashall.custom.NeoForgeCustomLeashData;

public final class NeoForgeLeashRules {
    private static final Logger LOGGER = LogUtils.getLogger();

    private NeoForgeLeashRules() {
    }

    public static boolean canLeash(Player player, Mob mob, LeashAllSettings settings) {
        if (!isEntityAllowed(mob, settings)) {
            return false;
        }

        return !hasReachedLeashLimit(player, mob, settings.maxLeashesPerPlayer());
    }

    public static boolean canLeash(Player player, Entity entity, LeashAllSettings settings) {
        if (!isEntityAllowed(entity, settings)) {
            return false;
        }

        return !hasReachedLeashLimit(player, entity, settings.maxLeashesPerPlayer());
    }

    /**
     * Behaves the same as the Entity overload; the cast only selects that overload.
     */
    public static boolean isEntityAllowed(Mob mob, LeashAllSettings settings) {
        return isEntityAllowed((Entity) mob, settings);
    }

    public static boolean isEntityAllowed(Entity entity, LeashAllSettings settings) {
        // Both lists are parsed again on every call, so bad entries are logged again each time a
        // leash is checked.
        final EntityListMatcher allowList = EntityListMatcher.parse(settings.allowedEntities(), "allowedEntities");
        final EntityListMatcher blockList = EntityListMatcher.parse(settings.blockedEntities(), "blockedEntities");
        final EntityType<?> entityType = entity.getType();

        // The block list is checked first and takes priority: an id listed in both blockedEntities
        // and allowedEntities is refused even when the allow list is on.
        if (blockList.matches(entityType)) {
            return false;
        }

        // When useEntityAllowList is false the allow list is ignored, so an empty allow list
        // blocks everything only when the flag is true.
        if (settings.useEntityAllowList() && !allowList.matches(entityType)) {
            return false;
        }

        return true;
    }

    private static boolean hasReachedLeashLimit(Player player, Entity targetEntity, int maxLeashesPerPlayer) {
        // Any negative value disables the limit; the config allows no negative value other than
        // -1.
        if (maxLeashesPerPlayer < 0) {
            return false;
        }

        // Re-leashing something the player already holds never counts against the limit
        if (targetEntity instanceof Mob targetMob && targetMob.getLeashHolder() == player) {
            return false;
        }

        // Players, boats and minecarts whose custom holder record already names this player are
        // exempt in the same way.
        if (NeoForgeCustomLeashData.isSupportedTarget(targetEntity)
                && NeoForgeCustomLeashData.getHolderType(targetEntity) == NeoForgeCustomLeashData.CustomHolderType.ENTITY
                && player.getUUID().equals(NeoForgeCustomLeashData.getHolderUuid(targetEntity))) {
            return false;
        }

        // Counting needs the ServerPlayer's server, so the limit is not enforced for other Player
        // instances.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }

        // Counts both Mob leashes held by this player and custom entity-holder records naming the
        // player's UUID; targets held by fences are not counted.
        int leashCount = 0;
        for (ServerLevel serverLevel : serverPlayer.level().getServer().getAllLevels()) {
            for (Entity entity : serverLevel.getAllEntities()) {
                if (entity instanceof Mob mob && mob.isLeashed() && mob.getLeashHolder() == player) {
                    leashCount++;
                } else if (NeoForgeCustomLeashData.isSupportedTarget(entity)
                        && NeoForgeCustomLeashData.getHolderType(entity) == NeoForgeCustomLeashData.CustomHolderType.ENTITY
                        && player.getUUID().equals(NeoForgeCustomLeashData.getHolderUuid(entity))) {
                    leashCount++;
                }

                // Stops as soon as the count reaches the limit instead of finishing the scan; with
                // a limit of 2, finding the second held entity is enough to refuse a third leash.
                if (leashCount >= maxLeashesPerPlayer) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Parsed form of one config list, holding exact registry ids and entity type tags.
     */
    private record EntityListMatcher(Set<Identifier> entityIds, Set<TagKey<EntityType<?>>> tags) {
        static EntityListMatcher parse(List<String> entries, String configKey) {
            final Set<Identifier> entityIds = new HashSet<>();
            final Set<TagKey<EntityType<?>>> tags = new HashSet<>();

            for (String rawEntry : entries) {
                String entry = rawEntry.trim();
                if (entry.isEmpty()) {
                    continue;
                }

                // A leading '#' marks a tag, so "#minecraft:raiders" becomes a TagKey for
                // "minecraft:raiders". Tags are not checked against any registry, so an unknown
                // tag simply never matches.
                if (entry.startsWith("#")) {
                    Identifier tagId = Identifier.tryParse(entry.substring(1));
                    if (tagId == null) {
                        LOGGER.warn("Ignoring invalid tag '{}' in {}.", rawEntry, configKey);
                        continue;
                    }
                    tags.add(TagKey.create(Registries.ENTITY_TYPE, tagId));
                    continue;
                }

                Identifier entityId = Identifier.tryParse(entry);
                if (entityId == null) {
                    LOGGER.warn("Ignoring invalid entity id '{}' in {}.", rawEntry, configKey);
                    continue;
                }

                // Ids that parse but name no registered entity type are dropped with a warning
                // rather than kept as entries that can never match.
                if (!BuiltInRegistries.ENTITY_TYPE.containsKey(entityId)) {
                    LOGGER.warn("Ignoring unknown entity id '{}' in {}.", rawEntry, configKey);
                    continue;
                }

                entityIds.add(entityId);
            }

            return new EntityListMatcher(entityIds, tags);
        }

        boolean matches(EntityType<?> entityType) {
            // An exact id match is tried first, and the tags are scanned only when the id is not
            // listed.
            final Identifier entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
            if (entityId != null && this.entityIds.contains(entityId)) {
                return true;
            }

            for (TagKey<EntityType<?>> tag : this.tags) {
                if (entityType.is(tag)) {
                    return true;
                }
            }

            return false;
        }
    }
}
