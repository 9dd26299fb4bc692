/*
 * Handles server-side player clicks that tie, move, take back or free custom leashes on supported
 * entities and on fence knots. The entity tryHandle checks in a fixed order: a sneaking transfer
 * of the player's leashes onto the target, an empty-hand detach, taking the target from a
 * non-player holder, and finally a new leash from a held lead. The shouldHandle overloads give a
 * cheaper prediction of whether a click belongs to this code. Most helpers scan every entity in
 * the level and check both vanilla Mob leashes and the custom leash data, so each counts or moves
 * both kinds.
 */
package ru.selrorel.leashall.custom;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import ru.selrorel.leashall.config.LeashAllSettings;
import ru.selrorel.leashall.config.NeoForgeLeashRules;

public final class NeoForgeCustomLeashInteractions {
    private NeoForgeCustomLeashInteractions() {
    }

    /**
     * True only for supported targets when one of the tryHandle branches could apply. Holding a
     * lead is enough on its own, so this can return true while tryHandle still returns false, for
     * example when canLeash rejects the target.
     */
    public static boolean shouldHandle(
        final Player player,
        final Entity target,
        final ItemStack heldItem,
        final LeashAllSettings settings
    ) {
        return NeoForgeCustomLeashData.isSupportedTarget(target) && (
            isTransferAttempt(player, target, heldItem, settings)
                || isDetachAttempt(player, target, heldItem)
                || isTakeBackAttempt(target, heldItem)
                || heldItem.is(Items.LEAD)
        );
    }

    /**
     * Accepts only an empty hand or a lead on the server. It is true when some supported entity is
     * custom-leashed to this knot's fence, or when an empty-handed player is tied to that fence.
     * Vanilla Mob leashes on the knot are not counted here.
     */
    public static boolean shouldHandle(final Player player, final LeashFenceKnotEntity knot, final ItemStack heldItem) {
        if (!isLeadOrEmpty(heldItem) || !(player.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        return hasCustomLeashesTo(serverLevel, knot) || (heldItem.isEmpty() && NeoForgeCustomLeashData.isHeldByFence(player, knot.getPos()));
    }

    public static boolean tryHandle(
        final Player player,
        final Entity target,
        final ItemStack heldItem,
        final LeashAllSettings settings
    ) {

        if (!(player.level() instanceof ServerLevel serverLevel) || !NeoForgeCustomLeashData.isSupportedTarget(target)) {
            return false;
        }

        // A transfer counts only if at least one leash really moved; with zero moved the click
        // falls through to the later branches.
        if (player.isShiftKeyDown() && isTransferAttempt(player, target, heldItem, settings)) {
            final int moved = movePlayerLeashesToTarget(serverLevel, player, target);
            if (moved > 0) {
                return true;
            }
        }

        if (tryDetachFromPlayer(player, target, heldItem)) {
            return true;
        }

        // Taking a target from a fence or a non-player holder needs no lead and consumes none.
        if (tryTakeLeashFromNonPlayerHolder(player, target, settings)) {
            return true;
        }

        if (!heldItem.is(Items.LEAD) || !NeoForgeLeashRules.canLeash(player, target, settings)) {
            return false;
        }

        // The target is already on this player's leash: report the click as handled without
        // shrinking the stack.
        if (NeoForgeCustomLeashData.isHeldByEntity(target, player)) {
            return true;
        }

        // The target is held by another holder that the previous step did not take over, so it is
        // refused rather than re-tied.
        if (NeoForgeCustomLeashData.isLeashed(target)) {
            return false;
        }

        NeoForgeCustomLeashData.leashToEntity(target, player);
        // leashToEntity is not trusted to succeed, so the result is re-checked before a lead is
        // spent.
        if (!NeoForgeCustomLeashData.isHeldByEntity(target, player)) {
            return false;
        }
        // Creative players (instabuild) keep their lead.
        if (!player.getAbilities().instabuild) {
            heldItem.shrink(1);
        }
        return true;
    }

    public static boolean tryHandle(final Player player, final LeashFenceKnotEntity knot, final ItemStack heldItem) {
        if (!(player.level() instanceof ServerLevel serverLevel) || !shouldHandle(player, knot, heldItem)) {
            return false;
        }

        // An empty-handed player tied to this knot frees themselves. The knot is discarded only
        // when no vanilla or custom leash still points at it.
        if (heldItem.isEmpty() && NeoForgeCustomLeashData.isHeldByFence(player, knot.getPos())) {
            NeoForgeCustomLeashData.clear(player, !player.getAbilities().instabuild);
            if (!hasAnyLeashesTo(serverLevel, knot)) {
                knot.discard();
            }
            return true;
        }

        // Otherwise everything the knot holds is moved to the player; the click counts only if at
        // least one leash moved.
        return moveLeashesFromHolderToPlayer(serverLevel, knot, player) > 0;
    }

    /**
     * Searches a 32-block cube centred on the fence (16 blocks each way) and re-ties only custom
     * leashes held by the player, returning how many succeeded. Vanilla Mob leashes are not moved
     * here.
     */
    public static int bindPlayerLeashesToFence(final Player player, final ServerLevel level, final BlockPos fencePos) {
        int moved = 0;

        for (final Entity entity : level.getEntities(
            (Entity) null,
            AABB.ofSize(Vec3.atCenterOf(fencePos), 32.0D, 32.0D, 32.0D),
            NeoForgeCustomLeashData::isSupportedTarget
        )) {
            if (!NeoForgeCustomLeashData.isSupportedTarget(entity) || !NeoForgeCustomLeashData.isHeldByEntity(entity, player)) {
                continue;
            }
            if (NeoForgeCustomLeashData.leashToFence(entity, level, fencePos)) {
                moved++;
            }
        }

        return moved;
    }

    /**
     * Scans the whole level and returns at the first custom or vanilla leash held by the player.
     */
    public static boolean hasPlayerLeashes(final ServerLevel level, final Player player) {
        for (final Entity entity : NeoForgeCustomLeashData.getAllEntitiesIncludingPlayers(level)) {
            if (NeoForgeCustomLeashData.isSupportedTarget(entity) && NeoForgeCustomLeashData.isHeldByEntity(entity, player)) {
                return true;
            }
            if (entity instanceof Mob mob && mob.isLeashed() && mob.getLeashHolder() == player) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires sneaking, a target other than the player that the rules allow, a lead or empty
     * hand, and at least one leash held by the player on an entity other than the target.
     */
    private static boolean isTransferAttempt(
        final Player player,
        final Entity target,
        final ItemStack heldItem,
        final LeashAllSettings settings
    ) {
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        return player.isShiftKeyDown()
            && player != target
            && NeoForgeLeashRules.canLeash(player, target, settings)
            && isLeadOrEmpty(heldItem)
            && hasPlayerLeashesExcludingTarget(serverLevel, player, target);
    }

    private static boolean isDetachAttempt(final Player player, final Entity target, final ItemStack heldItem) {
        return heldItem.isEmpty() && NeoForgeCustomLeashData.isHeldByEntity(target, player);
    }

    private static boolean isTakeBackAttempt(final Entity target, final ItemStack heldItem) {
        return isLeadOrEmpty(heldItem) && isHeldByNonPlayer(target);
    }

    private static boolean isLeadOrEmpty(final ItemStack heldItem) {
        return heldItem.isEmpty() || heldItem.is(Items.LEAD);
    }

    /**
     * The target is skipped so its own leash to the player does not count as something to transfer
     * onto itself.
     */
    private static boolean hasPlayerLeashesExcludingTarget(
        final ServerLevel level,
        final Player player,
        final Entity target
    ) {
        for (final Entity entity : NeoForgeCustomLeashData.getAllEntitiesIncludingPlayers(level)) {
            if (entity == target) {
                continue;
            }
            if (entity instanceof Mob mob && mob.isLeashed() && mob.getLeashHolder() == player) {
                return true;
            }
            if (NeoForgeCustomLeashData.isSupportedTarget(entity) && NeoForgeCustomLeashData.isHeldByEntity(entity, player)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The target is skipped so it is never leashed to itself. Each vanilla or custom leash held by
     * the player is re-tied to the target and counted only if the new holder is confirmed
     * afterwards.
     */
    private static int movePlayerLeashesToTarget(
        final ServerLevel level,
        final Player player,
        final Entity target
    ) {
        int moved = 0;

        for (final Entity entity : NeoForgeCustomLeashData.getAllEntitiesIncludingPlayers(level)) {
            if (entity == target) {
                continue;
            }
            if (entity instanceof Mob mob && mob.isLeashed() && mob.getLeashHolder() == player) {
                mob.setLeashedTo(target, true);
                if (mob.getLeashHolder() == target) {
                    moved++;
                }
                // A vanilla-leashed mob is done; skipping the custom check stops it being
                // processed twice.
                continue;
            }
            if (NeoForgeCustomLeashData.isSupportedTarget(entity) && NeoForgeCustomLeashData.isHeldByEntity(entity, player)) {
                NeoForgeCustomLeashData.leashToEntity(entity, target);
                if (isHeldBy(target, entity)) {
                    moved++;
                }
            }
        }
        return moved;
    }

    /**
     * Example: a knot holding this player by a custom leash plus two vanilla-leashed mobs returns
     * 3, then the emptied knot is discarded. The player is freed first, so by the time the loop
     * runs isHeldBy no longer matches them and they are not leashed to themselves.
     */
    private static int moveLeashesFromHolderToPlayer(
        final ServerLevel level,
        final Entity holder,
        final Player player
    ) {
        int moved = 0;

        if (holder instanceof LeashFenceKnotEntity knot && NeoForgeCustomLeashData.isHeldByFence(player, knot.getPos())) {
            NeoForgeCustomLeashData.clear(player, !player.getAbilities().instabuild);
            moved++;
        }

        for (final Entity entity : NeoForgeCustomLeashData.getAllEntitiesIncludingPlayers(level)) {
            if (entity instanceof Mob mob && mob.isLeashed() && mob.getLeashHolder() == holder) {
                mob.setLeashedTo(player, true);
                if (mob.getLeashHolder() == player) {
                    moved++;
                }
                continue;
            }

            if (!NeoForgeCustomLeashData.isSupportedTarget(entity) || !isHeldBy(holder, entity)) {
                continue;
            }

            NeoForgeCustomLeashData.leashToEntity(entity, player);
            if (NeoForgeCustomLeashData.isHeldByEntity(entity, player)) {
                moved++;
            }
        }

        // The knot is removed only after something moved and no vanilla or custom leash is left on
        // it.
        if (moved > 0 && holder instanceof LeashFenceKnotEntity knot && !hasAnyLeashesTo(level, knot)) {
            knot.discard();
        }

        return moved;
    }

    /**
     * Returns true only if clear actually left the target unleashed.
     */
    private static boolean tryDetachFromPlayer(final Player player, final Entity target, final ItemStack heldItem) {
        if (!isDetachAttempt(player, target, heldItem)) {
            return false;
        }

        NeoForgeCustomLeashData.clear(target, !player.getAbilities().instabuild);
        return !NeoForgeCustomLeashData.isLeashed(target);
    }

    private static boolean tryTakeLeashFromNonPlayerHolder(
        final Player player,
        final Entity target,
        final LeashAllSettings settings
    ) {
        if (!isHeldByNonPlayer(target) || !NeoForgeLeashRules.canLeash(player, target, settings)) {
            return false;
        }

        NeoForgeCustomLeashData.leashToEntity(target, player);
        return NeoForgeCustomLeashData.isHeldByEntity(target, player);
    }

    /**
     * Knot holders are matched by fence position, other holders by entity.
     */
    private static boolean isHeldBy(final Entity holder, final Entity target) {
        if (!NeoForgeCustomLeashData.isSupportedTarget(target)) {
            return false;
        }
        if (holder instanceof LeashFenceKnotEntity knot) {
            return NeoForgeCustomLeashData.isHeldByFence(target, knot.getPos());
        }
        return NeoForgeCustomLeashData.isHeldByEntity(target, holder);
    }

    /**
     * A holder type of NONE means the target is not leashed. A fence holder has no Player entity,
     * so it counts as a non-player holder.
     */
    private static boolean isHeldByNonPlayer(final Entity target) {
        if (!(target.level() instanceof ServerLevel serverLevel) || !NeoForgeCustomLeashData.isSupportedTarget(target)) {
            return false;
        }

        final NeoForgeCustomLeashData.HolderResolution resolution = NeoForgeCustomLeashData.resolve(serverLevel, target);
        return resolution.holderType() != NeoForgeCustomLeashData.CustomHolderType.NONE
            && !(resolution.entityHolder() instanceof Player);
    }

    /**
     * Counts custom leashes only, unlike hasAnyLeashesTo, which also counts vanilla Mob leashes.
     */
    private static boolean hasCustomLeashesTo(final ServerLevel level, final Entity holder) {
        for (final Entity entity : NeoForgeCustomLeashData.getAllEntitiesIncludingPlayers(level)) {
            if (NeoForgeCustomLeashData.isSupportedTarget(entity) && isHeldBy(holder, entity)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAnyLeashesTo(final ServerLevel level, final Entity holder) {
        for (final Entity entity : NeoForgeCustomLeashData.getAllEntitiesIncludingPlayers(level)) {
            if (entity instanceof Mob mob && mob.isLeashed() && mob.getLeashHolder() == holder) {
                return true;
            }
            if (NeoForgeCustomLeashData.isSupportedTarget(entity) && isHeldBy(holder, entity)) {
                return true;
            }
        }
        return false;
    }
}
