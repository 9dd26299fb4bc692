/*
 * Keeps each leashed entity's holder in the entity's persistent NBT under one compound: a holder
 * type name plus either the holder's UUID or the fence coordinates. Both writers replace the whole
 * compound, so switching holders leaves no old fields behind. Readers accept missing or malformed
 * data and answer NONE or null. On the server, resolve turns the stored data into a live holder
 * each tick. The class also has helpers to find fence knots and to list every entity in a level,
 * players included.
 */
package ru.selrorel.leashall.custom;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NeoForgeCustomLeashData {
    private static final String ROOT_TAG = "LeashAllCustomLeash";
    private static final String HOLDER_TYPE_TAG = "HolderType";
    private static final String HOLDER_UUID_TAG = "HolderUuid";
    private static final String FENCE_X_TAG = "FenceX";
    private static final String FENCE_Y_TAG = "FenceY";
    private static final String FENCE_Z_TAG = "FenceZ";
    /**
     * Compared as squares: an entity 13 blocks from the fence centre gives 169 > 144 and cannot be
     * attached.
     */
    private static final double MAX_FENCE_ATTACH_DISTANCE = 12.0;

    private NeoForgeCustomLeashData() {
    }

    public static boolean isSupportedTarget(Entity entity) {
        return entity instanceof Player || entity instanceof Boat || entity instanceof AbstractMinecart;
    }

    public static boolean isLeashed(Entity entity) {
        return getHolderType(entity) != CustomHolderType.NONE;
    }

    /**
     * A missing compound, or an empty or unknown type string, both come back as NONE through
     * byName.
     */
    public static CustomHolderType getHolderType(Entity entity) {
        if (!entity.getPersistentData().contains(ROOT_TAG)) {
            return CustomHolderType.NONE;
        }
        CompoundTag root =
            entity.getPersistentData().getCompound(ROOT_TAG).orElse(new CompoundTag());
        return CustomHolderType.byName(root.getString(HOLDER_TYPE_TAG).orElse(""));
    }

    /**
     * Returns null when the UUID is absent or cannot be parsed, instead of throwing.
     */
    public static UUID getHolderUuid(Entity entity) {
        CompoundTag root = getRoot(entity);
        String rawUuid = root.getString(HOLDER_UUID_TAG).orElse("");
        if (rawUuid.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(rawUuid);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static BlockPos getFencePos(Entity entity) {
        CompoundTag root = getRoot(entity);
        // All three coordinates must be present. A partial set reads as no fence at all.
        if (!root.contains(FENCE_X_TAG) || !root.contains(FENCE_Y_TAG) || !root.contains(FENCE_Z_TAG)) {
            return null;
        }
        return new BlockPos(
            root.getInt(FENCE_X_TAG).orElse(0),
            root.getInt(FENCE_Y_TAG).orElse(0),
            root.getInt(FENCE_Z_TAG).orElse(0)
        );
    }

    /**
     * Does nothing for unsupported targets, a null holder, or an attempt to leash an entity to
     * itself. Otherwise any earlier leash data is overwritten.
     */
    public static void leashToEntity(Entity entity, Entity holder) {
        if (!isSupportedTarget(entity) || holder == null || holder == entity) {
            return;
        }
        CompoundTag root = new CompoundTag();
        root.putString(HOLDER_TYPE_TAG, CustomHolderType.ENTITY.serializedName());
        root.putString(HOLDER_UUID_TAG, holder.getUUID().toString());
        entity.getPersistentData().put(ROOT_TAG, root);
    }

    /**
     * Returns false without side effects when the target is unsupported or too far away. On
     * success it reuses or creates the knot, plays its sound, and emits a BLOCK_ATTACH game event.
     */
    public static boolean leashToFence(Entity entity, Level level, BlockPos fencePos) {
        if (!isSupportedTarget(entity)) {
            return false;
        }

        Vec3 fenceCenter = Vec3.atCenterOf(fencePos);
        if (entity.position().distanceToSqr(fenceCenter) > MAX_FENCE_ATTACH_DISTANCE * MAX_FENCE_ATTACH_DISTANCE) {
            return false;
        }

        LeashFenceKnotEntity knot = LeashFenceKnotEntity.getOrCreateKnot(level, fencePos);
        knot.playPlacementSound();
        CompoundTag root = new CompoundTag();
        root.putString(HOLDER_TYPE_TAG, CustomHolderType.FENCE.serializedName());
        root.putInt(FENCE_X_TAG, fencePos.getX());
        root.putInt(FENCE_Y_TAG, fencePos.getY());
        root.putInt(FENCE_Z_TAG, fencePos.getZ());
        entity.getPersistentData().put(ROOT_TAG, root);
        level.gameEvent(GameEvent.BLOCK_ATTACH, fencePos, GameEvent.Context.of(entity));
        return true;
    }

    public static void clear(Entity entity, boolean dropLead) {
        // Returning early when nothing is stored means repeated calls cannot drop more than one
        // lead.
        if (!isLeashed(entity)) {
            return;
        }
        entity.getPersistentData().remove(ROOT_TAG);
        // The lead item is spawned only on the server.
        if (dropLead && entity.level() instanceof ServerLevel serverLevel) {
            entity.spawnAtLocation(serverLevel, Items.LEAD);
        }
    }

    /**
     * Returns NONE when nothing is stored, when the stored UUID is invalid, when no living holder
     * is found, or when the stored block is no longer a fence. The tick handler treats NONE as a
     * broken leash.
     */
    public static HolderResolution resolve(ServerLevel level, Entity entity) {
        CustomHolderType holderType = getHolderType(entity);
        if (holderType == CustomHolderType.NONE) {
            return HolderResolution.none();
        }

        if (holderType == CustomHolderType.ENTITY) {
            UUID uuid = getHolderUuid(entity);
            if (uuid == null) {
                return HolderResolution.none();
            }

            // The holder may be in any dimension
            for (ServerLevel serverLevel : level.getServer().getAllLevels()) {
                Entity holder = serverLevel.getEntity(uuid);
                // The first living match across all levels is taken as the holder.
                if (holder != null && holder.isAlive()) {
                    return HolderResolution.forEntity(holder);
                }
            }
            return HolderResolution.none();
        }

        BlockPos fencePos = getFencePos(entity);
        if (fencePos == null || !level.getBlockState(fencePos).is(BlockTags.FENCES)) {
            return HolderResolution.none();
        }

        // A missing knot is recreated while the fence still stands, so removing the knot alone
        // does not free the entity.
        LeashFenceKnotEntity knot = findKnot(level, fencePos);
        if (knot == null) {
            knot = LeashFenceKnotEntity.getOrCreateKnot(level, fencePos);
        }
        // For fence holders, the knot entity is carried as entityHolder next to the fence
        // position.
        return HolderResolution.forFence(knot, fencePos);
    }

    public static boolean isHeldByEntity(Entity target, Entity holder) {
        return isSupportedTarget(target)
            && getHolderType(target) == CustomHolderType.ENTITY
            && holder != null
            && holder.getUUID().equals(getHolderUuid(target));
    }

    public static boolean isHeldByFence(Entity target, BlockPos fencePos) {
        BlockPos attachedFencePos = getFencePos(target);
        return isSupportedTarget(target)
            && getHolderType(target) == CustomHolderType.FENCE
            && fencePos != null
            && fencePos.equals(attachedFencePos);
    }

    public static LeashFenceKnotEntity findKnot(Level level, BlockPos fencePos) {
        int x = fencePos.getX();
        int y = fencePos.getY();
        int z = fencePos.getZ();
        // The box spans one block on each side of the fence position's corner; the exact match is
        // made on the knot position below.
        AABB searchBox = new AABB(x - 1.0, y - 1.0, z - 1.0, x + 1.0, y + 1.0, z + 1.0);

        for (LeashFenceKnotEntity knot : level.getEntitiesOfClass(LeashFenceKnotEntity.class, searchBox)) {
            if (knot.getPos().equals(fencePos)) {
                return knot;
            }
        }

        return null;
    }

    /**
     * Players are appended only when getAllEntities did not already return them. The contains
     * check is linear, so the cost grows with entities times players.
     */
    public static List<Entity> getAllEntitiesIncludingPlayers(ServerLevel level) {
        List<Entity> entities = new ArrayList<>();
        level.getAllEntities().forEach(entities::add);
        for (Player player : level.players()) {
            if (!entities.contains(player)) {
                entities.add(player);
            }
        }
        return entities;
    }

    private static CompoundTag getRoot(Entity entity) {
        return entity.getPersistentData().getCompound(ROOT_TAG).orElse(new CompoundTag());
    }

    public enum CustomHolderType {
        NONE("none"),
        ENTITY("entity"),
        FENCE("fence");

        private final String serializedName;

        CustomHolderType(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }

        public static CustomHolderType byName(String serializedName) {
            for (CustomHolderType type : values()) {
                if (type.serializedName.equals(serializedName)) {
                    return type;
                }
            }
            // Any unrecognised name falls back to NONE, which callers treat as not leashed.
            return NONE;
        }
    }

    /**
     * entityHolder is the holder entity for ENTITY, the knot for FENCE, and null for NONE.
     * fencePos is set only for FENCE.
     */
    public record HolderResolution(CustomHolderType holderType, Entity entityHolder, BlockPos fencePos) {
        public static HolderResolution none() {
            return new HolderResolution(CustomHolderType.NONE, null, null);
        }

        public static HolderResolution forEntity(Entity holder) {
            return new HolderResolution(CustomHolderType.ENTITY, holder, null);
        }

        public static HolderResolution forFence(Entity holder, BlockPos fencePos) {
            return new HolderResolution(CustomHolderType.FENCE, holder, fencePos);
        }
    }
}
