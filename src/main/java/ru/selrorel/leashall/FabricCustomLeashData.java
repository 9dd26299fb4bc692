/*
 * Keeps custom leash state on players, boats and minecarts that implement CustomLeashEntityAccess,
 * and turns that state into a live holder on the server. leashToEntity, leashToFence and clear
 * each set all three stored fields together, so ENTITY carries a holder UUID and no fence, FENCE
 * carries a fence position and a blank UUID, and NONE carries neither. Each then pushes entity
 * data to the player itself when the target is a connected server player. Server resolve clears
 * state that no longer points at anything, without dropping a lead.
 */
package ru.selrorel.leashall;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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

public final class FabricCustomLeashData {
    /**
     * Compared squared, so the limit is 144 against the squared distance from the entity's
     * position to the fence block's center.
     */
    private static final double MAX_FENCE_ATTACH_DISTANCE = 12.0D;

    private FabricCustomLeashData() {
    }

    public static boolean isSupportedTarget(Entity entity) {
        return entity instanceof Player || entity instanceof Boat || entity instanceof AbstractMinecart;
    }

    public static boolean isLeashed(Entity entity) {
        return getHolderType(entity) != CustomHolderType.NONE;
    }

    public static CustomHolderType getHolderType(Entity entity) {
        // Entities without the accessor always read as NONE, so isLeashed is false for them.
        return entity instanceof CustomLeashEntityAccess access ? access.leashall$getCustomHolderType() : CustomHolderType.NONE;
    }

    public static UUID getHolderUuid(Entity entity) {
        if (!(entity instanceof CustomLeashEntityAccess access)) {
            return null;
        }

        String rawUuid = access.leashall$getCustomHolderUuid();
        if (rawUuid == null || rawUuid.isEmpty()) {
            return null;
        }

        // A malformed stored string gives null rather than an exception; server resolve then
        // treats the leash as gone and clears it.
        try {
            return UUID.fromString(rawUuid);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static BlockPos getFencePos(Entity entity) {
        return entity instanceof CustomLeashEntityAccess access ? access.leashall$getCustomFencePos() : null;
    }

    public static void leashToEntity(Entity entity, Entity holder) {
        // Returns silently for unsupported entities, a missing holder or an entity holding itself;
        // no distance check is made here, unlike leashToFence.
        if (!(entity instanceof CustomLeashEntityAccess access) || !isSupportedTarget(entity) || holder == null || holder == entity) {
            return;
        }

        access.leashall$setCustomHolderType(CustomHolderType.ENTITY);
        access.leashall$setCustomHolderUuid(holder.getUUID().toString());
        access.leashall$setCustomFencePos(null);
        syncSelfIfNeeded(entity);
    }

    public static boolean leashToFence(Entity entity, Level level, BlockPos fencePos) {
        if (!(entity instanceof CustomLeashEntityAccess access) || !isSupportedTarget(entity)) {
            return false;
        }

        Vec3 fenceCenter = Vec3.atCenterOf(fencePos);
        if (entity.position().distanceToSqr(fenceCenter) > MAX_FENCE_ATTACH_DISTANCE * MAX_FENCE_ATTACH_DISTANCE) {
            return false;
        }

        // Reuses a knot already on the fence or spawns one, and that knot is what server resolve
        // later returns as the fence holder.
        LeashFenceKnotEntity knot = LeashFenceKnotEntity.getOrCreateKnot(level, fencePos);
        knot.playPlacementSound();
        access.leashall$setCustomHolderType(CustomHolderType.FENCE);
        access.leashall$setCustomHolderUuid("");
        // immutable() keeps a later change to a mutable caller position from reaching the stored
        // one.
        access.leashall$setCustomFencePos(fencePos.immutable());
        level.gameEvent(GameEvent.BLOCK_ATTACH, fencePos, GameEvent.Context.of(entity));
        syncSelfIfNeeded(entity);
        return true;
    }

    public static void clear(Entity entity, boolean dropLead) {
        if (!(entity instanceof CustomLeashEntityAccess access) || !isSupportedTarget(entity)) {
            return;
        }

        access.leashall$setCustomHolderType(CustomHolderType.NONE);
        access.leashall$setCustomHolderUuid("");
        access.leashall$setCustomFencePos(null);
        syncSelfIfNeeded(entity);

        // The lead is dropped only when asked and only on a server level; on the client this
        // method just resets the fields.
        if (dropLead && FabricEntityCompat.level(entity) instanceof ServerLevel serverLevel) {
            entity.spawnAtLocation(serverLevel, Items.LEAD);
        }
    }

    public static HolderResolution resolve(ServerLevel level, Entity entity) {
        CustomHolderType holderType = getHolderType(entity);
        if (holderType == CustomHolderType.NONE) {
            return HolderResolution.none();
        }

        if (holderType == CustomHolderType.ENTITY) {
            UUID uuid = getHolderUuid(entity);
            if (uuid == null) {
                clear(entity, false);
                return HolderResolution.none();
            }

            // Searches every entity in every dimension, so a holder in another dimension still
            // resolves, and the cost grows with the total entity count on each call.
            for (ServerLevel serverLevel : level.getServer().getAllLevels()) {
                for (Entity candidate : serverLevel.getAllEntities()) {
                    if (candidate.getUUID().equals(uuid) && candidate.isAlive()) {
                        return HolderResolution.forEntity(candidate);
                    }
                }
            }

            // No living entity with that UUID remains, so the leash is cleared without giving a
            // lead back.
            clear(entity, false);
            return HolderResolution.none();
        }

        BlockPos fencePos = getFencePos(entity);
        if (fencePos == null || !level.getBlockState(fencePos).is(BlockTags.FENCES)) {
            clear(entity, false);
            return HolderResolution.none();
        }

        // A fence that still stands but has lost its knot gets a new one, so the leash stays
        // attached.
        LeashFenceKnotEntity knot = findKnot(level, fencePos);
        if (knot == null) {
            knot = LeashFenceKnotEntity.getOrCreateKnot(level, fencePos);
        }

        return HolderResolution.forFence(knot, fencePos);
    }

    /**
     * A stored string that fails to parse gives null, and equals with null is false, so such a
     * target is never reported as held.
     */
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
        // The box spans one block on each side of the fence's minimum corner, enough to contain a
        // knot in that block; the exact getPos check then keeps only this fence's knot.
        AABB searchBox = new AABB(x - 1.0D, y - 1.0D, z - 1.0D, x + 1.0D, y + 1.0D, z + 1.0D);
        for (LeashFenceKnotEntity knot : level.getEntitiesOfClass(LeashFenceKnotEntity.class, searchBox)) {
            if (knot.getPos().equals(fencePos)) {
                return knot;
            }
        }
        return null;
    }

    public enum CustomHolderType {
        NONE,
        ENTITY,
        FENCE
    }

    /**
     * entityHolder is null for NONE, the holding entity for ENTITY and the knot for FENCE;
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

    /**
     * Only server players that have joined (and so have a connection) get all non-default entity
     * data pushed to their own connection here.
     */
    private static void syncSelfIfNeeded(Entity entity) {
        if (entity instanceof ServerPlayer serverPlayer && serverPlayer.connection != null) {
            serverPlayer.connection.send(new ClientboundSetEntityDataPacket(entity.getId(), entity.getEntityData().getNonDefaultValues()));
        }
    }
}
