/*
 * Routes a server player's right-click on an entity or a fence knot into leash handling. It covers
 * vanilla mob leashes and custom leash data for the non-mob entities that FabricCustomLeashData
 * supports. The shouldHandle methods only decide whether to take the interaction. The tryHandle
 * methods then try each outcome in order: move all of the player's leashes onto the target, detach
 * it from the player, take it from a non-player holder, and finally attach with a lead. Every
 * holder lookup scans all entities in the level. A per-player snapshot map lets callers drop
 * repeated events for the same click within one tick.
 */
package ru.selrorel.leashall;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class LeashAllFabricInteractions {
    /**
     * Holds one snapshot per player UUID, replaced by each rememberCustomHandled call and read by
     * the two duplicate checks below.
     */
    private static final Map<UUID, InteractionSnapshot> LAST_CUSTOM_INTERACTIONS = new ConcurrentHashMap<>();

    private LeashAllFabricInteractions() {
    }

    // Treats a repeat on the same target within one tick and with the same sneak state as a duplicate event
    public static boolean shouldSkipDuplicateCustom(ServerPlayer player, Entity target, InteractionHand hand) {
        InteractionSnapshot previous = LAST_CUSTOM_INTERACTIONS.get(player.getUUID());
        // A snapshot taken at tick 100 matches calls at tick 100 or 101, where the difference is 0
        // or 1, but not at tick 102.
        return previous != null
                && FabricEntityCompat.gameTime(player) - previous.gameTime <= 1L
                && previous.targetId == target.getId()
                && previous.shiftDown == player.isShiftKeyDown();
    }

    /**
     * Like the duplicate check, but the sneak state is ignored, so any click on the same target
     * within a tick of a custom handle is suppressed.
     */
    public static boolean shouldSuppressFollowUp(ServerPlayer player, Entity target) {
        InteractionSnapshot previous = LAST_CUSTOM_INTERACTIONS.get(player.getUUID());
        return previous != null
                && FabricEntityCompat.gameTime(player) - previous.gameTime <= 1L
                && previous.targetId == target.getId();
    }

    /**
     * The two checks above only see an interaction after this has recorded it, and each call
     * overwrites the previous snapshot for that player.
     */
    public static void rememberCustomHandled(ServerPlayer player, Entity target, InteractionHand hand) {
        LAST_CUSTOM_INTERACTIONS.put(player.getUUID(), new InteractionSnapshot(FabricEntityCompat.gameTime(player), target.getId(), player.isShiftKeyDown()));
    }

    /**
     * Holding a lead is enough to qualify, even though tryHandle may still refuse, for example
     * when another player already holds the target.
     */
    public static boolean shouldHandle(ServerPlayer player, Entity target, ItemStack heldItem) {
        if (target instanceof Mob targetMob) {
            return isTransferAttempt(player, targetMob, heldItem)
                    || isDetachAttempt(player, targetMob, heldItem)
                    || isTakeBackAttempt(heldItem, targetMob)
                    || heldItem.is(Items.LEAD);
        }
        // Non-mob entities qualify only when the custom leash data supports them, and then under
        // the same rules as mobs.
        return FabricCustomLeashData.isSupportedTarget(target)
                && (isCustomTransferAttempt(player, target, heldItem)
                || isCustomDetachAttempt(player, target, heldItem)
                || isCustomTakeBackAttempt(target, heldItem)
                || heldItem.is(Items.LEAD));
    }

    /**
     * Taken only with a lead or an empty hand, and only while at least one vanilla or custom leash
     * ends at this knot.
     */
    public static boolean shouldHandle(ServerPlayer player, LeashFenceKnotEntity knot, ItemStack heldItem) {
        return isLeadOrEmpty(heldItem)
                && hasAnyLeashesTo((ServerLevel) FabricEntityCompat.level(player), knot);
    }

    public static boolean tryHandle(ServerPlayer player, Entity target, ItemStack heldItem) {
        if (target instanceof Mob targetMob) {
            return tryHandleMob(player, targetMob, heldItem);
        }
        if (!FabricCustomLeashData.isSupportedTarget(target)) {
            return false;
        }

        ServerLevel level = (ServerLevel) FabricEntityCompat.level(player);
        // The player is sneaking with a lead or an empty hand and holds other leashes. If none
        // actually moved, the later steps still run.
        if (player.isShiftKeyDown() && isCustomTransferAttempt(player, target, heldItem)) {
            int moved = movePlayerLeashesToTarget(level, player, target);
            if (moved > 0) {
                return true;
            }
        }

        if (tryDetachCustomFromPlayer(player, target, heldItem)) {
            return true;
        }

        if (tryTakeCustomLeashFromNonPlayerHolder(player, target)) {
            return true;
        }

        if (!heldItem.is(Items.LEAD)) {
            return false;
        }
        // The target is already on this player's leash, so the click counts as handled and no lead
        // is used.
        if (FabricCustomLeashData.isHeldByEntity(target, player)) {
            return true;
        }
        // Another holder keeps the target, so it is not taken over here.
        if (FabricCustomLeashData.isLeashed(target)) {
            return false;
        }

        FabricCustomLeashData.leashToEntity(target, player);
        // Re-checks that the attach took effect before a lead is used up.
        if (!FabricCustomLeashData.isHeldByEntity(target, player)) {
            return false;
        }

        // Players with instabuild, which is creative mode, keep their lead.
        if (!player.getAbilities().instabuild) {
            heldItem.shrink(1);
        }
        return true;
    }

    public static boolean tryHandle(ServerPlayer player, LeashFenceKnotEntity knot, ItemStack heldItem) {
        if (!shouldHandle(player, knot, heldItem)) {
            return false;
        }
        // Here the player is the leashed entity. With an empty hand, clicking the knot that holds
        // the player frees them. The flag passed to clear is true only outside creative mode,
        // which matches the lead-use rule elsewhere.
        if (heldItem.isEmpty() && FabricCustomLeashData.isHeldByFence(player, knot.getPos())) {
            FabricCustomLeashData.clear(player, !player.getAbilities().instabuild);
            // The knot is removed only once no other leash still ends at it.
            if (!hasAnyLeashesTo((ServerLevel) FabricEntityCompat.level(player), knot)) {
                knot.discard();
            }
            return true;
        }
        // Otherwise, every leash tied to the knot is pulled onto the player, and the click
        // succeeds only if at least one moved.
        return moveLeashesFromHolderToPlayer((ServerLevel) FabricEntityCompat.level(player), knot, player) > 0;
    }

    /**
     * Follows the same order as the non-mob path, but reads and writes the mob's vanilla leash
     * holder.
     */
    private static boolean tryHandleMob(ServerPlayer player, Mob targetMob, ItemStack heldItem) {
        ServerLevel level = (ServerLevel) FabricEntityCompat.level(player);

        if (isTransferAttempt(player, targetMob, heldItem)) {
            int movedLeashes = movePlayerLeashesToTarget(level, player, targetMob);
            if (movedLeashes > 0) {
                return true;
            }
        }

        if (tryDetachFromPlayer(player, targetMob, heldItem)) {
            return true;
        }

        if (tryTakeLeashFromNonPlayerHolder(player, targetMob)) {
            return true;
        }

        if (!heldItem.is(Items.LEAD)) {
            return false;
        }

        if (isHeldByPlayer(targetMob, player)) {
            return true;
        }

        if (targetMob.getLeashHolder() != null) {
            return false;
        }

        targetMob.setLeashedTo(player, true);
        // setLeashedTo may leave the holder unchanged, so success is confirmed by reading the
        // holder back.
        if (targetMob.getLeashHolder() != player) {
            return false;
        }

        if (!player.getAbilities().instabuild) {
            heldItem.shrink(1);
        }
        return true;
    }

    /**
     * The level is checked to be a ServerLevel before the entity scan. Otherwise the method
     * returns false.
     */
    private static boolean isTransferAttempt(ServerPlayer player, Mob targetMob, ItemStack heldItem) {
        if (FabricEntityCompat.level(player) instanceof ServerLevel serverLevel) {
            return player.isShiftKeyDown()
                    && isLeadOrEmpty(heldItem)
                    && hasPlayerLeashes(serverLevel, player, targetMob);
        }
        return false;
    }

    private static boolean isDetachAttempt(ServerPlayer player, Mob targetMob, ItemStack heldItem) {
        return heldItem.isEmpty() && isHeldByPlayer(targetMob, player);
    }

    private static boolean isTakeBackAttempt(ItemStack heldItem, Mob targetMob) {
        return isLeadOrEmpty(heldItem) && isHeldByNonPlayer(targetMob);
    }

    private static boolean isCustomTransferAttempt(ServerPlayer player, Entity target, ItemStack heldItem) {
        if (FabricEntityCompat.level(player) instanceof ServerLevel serverLevel) {
            // Players can themselves be custom-leashed targets, so a player sneaking on themself
            // is excluded.
            return player.isShiftKeyDown()
                    && player != target
                    && isLeadOrEmpty(heldItem)
                    && hasPlayerLeashes(serverLevel, player, target);
        }
        return false;
    }

    private static boolean isCustomDetachAttempt(ServerPlayer player, Entity target, ItemStack heldItem) {
        return heldItem.isEmpty() && FabricCustomLeashData.isHeldByEntity(target, player);
    }

    private static boolean isCustomTakeBackAttempt(Entity target, ItemStack heldItem) {
        return isLeadOrEmpty(heldItem) && isCustomHeldByNonPlayer(target);
    }

    private static boolean isLeadOrEmpty(ItemStack heldItem) {
        return heldItem.isEmpty() || heldItem.is(Items.LEAD);
    }

    /**
     * The target is skipped, so its own leash to the player does not count. If the player holds
     * only a cow, sneaking on that cow returns false.
     */
    private static boolean hasPlayerLeashes(ServerLevel level, Player player, Entity target) {
        for (Entity entity : level.getAllEntities()) {
            if (entity == target) {
                continue;
            }
            if (entity instanceof Mob mob && mob.isLeashed() && mob.getLeashHolder() == player) {
                return true;
            }
            if (FabricCustomLeashData.isSupportedTarget(entity) && FabricCustomLeashData.isHeldByEntity(entity, player)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skipping the target keeps it from being leashed to itself. The count includes only entities
     * whose holder really became the target.
     */
    private static int movePlayerLeashesToTarget(ServerLevel level, ServerPlayer player, Entity target) {
        int moved = 0;
        for (Entity entity : level.getAllEntities()) {
            if (entity == target) {
                continue;
            }
            if (entity instanceof Mob mob && mob.isLeashed() && mob.getLeashHolder() == player) {
                mob.setLeashedTo(target, true);
                if (mob.getLeashHolder() == target) {
                    moved++;
                }
                continue;
            }
            if (FabricCustomLeashData.isSupportedTarget(entity) && FabricCustomLeashData.isHeldByEntity(entity, player)) {
                FabricCustomLeashData.leashToEntity(entity, target);
                // Success is checked through isHeldBy, so when the target is a fence knot it is
                // matched by block position.
                if (isHeldBy(target, entity)) {
                    moved++;
                }
            }
        }
        return moved;
    }

    /**
     * Pulls every vanilla and custom leash whose holder is the given entity onto the player and
     * returns how many moved.
     */
    private static int moveLeashesFromHolderToPlayer(ServerLevel level, Entity holder, ServerPlayer player) {
        int moved = 0;
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Mob mob && mob.isLeashed() && mob.getLeashHolder() == holder) {
                mob.setLeashedTo(player, true);
                if (mob.getLeashHolder() == player) {
                    moved++;
                }
                continue;
            }
            if (FabricCustomLeashData.isSupportedTarget(entity) && isHeldBy(holder, entity)) {
                FabricCustomLeashData.leashToEntity(entity, player);
                if (FabricCustomLeashData.isHeldByEntity(entity, player)) {
                    moved++;
                }
            }
        }

        // An emptied knot is discarded, but only if something moved. A knot that still holds other
        // leashes stays.
        if (moved > 0 && holder instanceof LeashFenceKnotEntity knot && !hasAnyLeashesTo(level, knot)) {
            knot.discard();
        }

        return moved;
    }

    private static boolean tryDetachFromPlayer(ServerPlayer player, Mob targetMob, ItemStack heldItem) {
        if (!isDetachAttempt(player, targetMob, heldItem)) {
            return false;
        }
        FabricLeashCompat.detachFromPlayer(player, targetMob);
        // Detaching succeeds only when the mob has no holder left afterwards.
        return targetMob.getLeashHolder() == null;
    }

    /**
     * The held item is not checked here. The lead-or-empty rule comes from shouldHandle.
     */
    private static boolean tryTakeLeashFromNonPlayerHolder(ServerPlayer player, Mob targetMob) {
        if (!isHeldByNonPlayer(targetMob)) {
            return false;
        }
        targetMob.setLeashedTo(player, true);
        return targetMob.getLeashHolder() == player;
    }

    private static boolean tryDetachCustomFromPlayer(ServerPlayer player, Entity target, ItemStack heldItem) {
        if (!isCustomDetachAttempt(player, target, heldItem)) {
            return false;
        }
        FabricCustomLeashData.clear(target, !player.getAbilities().instabuild);
        return !FabricCustomLeashData.isLeashed(target);
    }

    private static boolean tryTakeCustomLeashFromNonPlayerHolder(ServerPlayer player, Entity target) {
        if (!isCustomHeldByNonPlayer(target)) {
            return false;
        }
        FabricCustomLeashData.leashToEntity(target, player);
        return FabricCustomLeashData.isHeldByEntity(target, player);
    }

    /**
     * A knot holder is matched by the block position stored in the custom data. A mob target uses
     * its vanilla holder, and any other target uses the custom entity holder.
     */
    private static boolean isHeldBy(Entity holder, Entity target) {
        if (holder instanceof LeashFenceKnotEntity knot) {
            return FabricCustomLeashData.isHeldByFence(target, knot.getPos());
        }
        if (target instanceof Mob mob) {
            return mob.isLeashed() && mob.getLeashHolder() == holder;
        }
        return FabricCustomLeashData.isHeldByEntity(target, holder);
    }

    private static boolean isHeldByPlayer(Mob targetMob, Player player) {
        Entity leashHolder = targetMob.getLeashHolder();
        // Compares UUIDs rather than object identity, so a different Player instance for the same
        // player still matches.
        return leashHolder instanceof Player leashPlayer && leashPlayer.getUUID().equals(player.getUUID());
    }

    private static boolean isHeldByNonPlayer(Mob targetMob) {
        Entity leashHolder = targetMob.getLeashHolder();
        return leashHolder != null && !(leashHolder instanceof Player);
    }

    private static boolean isCustomHeldByNonPlayer(Entity target) {
        if (FabricEntityCompat.level(target) instanceof ServerLevel serverLevel && FabricCustomLeashData.isSupportedTarget(target)) {
            FabricCustomLeashData.HolderResolution resolution = FabricCustomLeashData.resolve(serverLevel, target);
            // Any holder type other than NONE counts, unless the resolved entity holder is a
            // Player. A null entity holder, such as a holder type without an entity, therefore
            // also counts as non-player.
            return resolution.holderType() != FabricCustomLeashData.CustomHolderType.NONE
                    && !(resolution.entityHolder() instanceof Player);
        }
        return false;
    }

    /**
     * Returns at the first vanilla or custom leash found ending at the holder, and false after a
     * full scan with none.
     */
    private static boolean hasAnyLeashesTo(ServerLevel level, Entity holder) {
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Mob mob && mob.isLeashed() && mob.getLeashHolder() == holder) {
                return true;
            }
            if (FabricCustomLeashData.isSupportedTarget(entity) && isHeldBy(holder, entity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the tick, the entity's numeric id and the sneak state of the last custom-handled
     * interaction.
     */
    private record InteractionSnapshot(long gameTime, int targetId, boolean shiftDown) {
    }
}
