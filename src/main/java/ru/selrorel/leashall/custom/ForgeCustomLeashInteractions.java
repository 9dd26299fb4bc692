/*
 * Decides and carries out what a player's click on a supported entity or a fence knot does to
 * custom leashes. For entity clicks, tryHandle tries the options in a fixed order: move all of the
 * player's leashes onto the target while m_6144_ holds, detach the target from the player, take
 * the target from a non-player holder, and finally leash it fresh with an f_42655_ stack.
 * shouldHandle repeats those tests without changing anything, so the client can claim the click.
 * Most helpers scan every entity in the level through m_8583_. They handle both Mob leashes, read
 * through m_21523_ and m_21524_, and the custom leashes kept by ForgeCustomLeashData.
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

import ru.selrorel.leashall.config.ForgeLeashRules;
import ru.selrorel.leashall.config.LeashAllSettings;

public final class ForgeCustomLeashInteractions {
    private ForgeCustomLeashInteractions() {
    }

    public static boolean shouldHandle(Player player, Entity target, ItemStack heldItem, LeashAllSettings settings) {
        // Holding an f_42655_ stack is enough to claim the click. Whether a leash is actually made
        // is left to tryHandle.
        return ForgeCustomLeashData.isSupportedTarget(target)
            && (isTransferAttempt(player, target, heldItem, settings)
            || isDetachAttempt(player, target, heldItem)
            || isTakeBackAttempt(target, heldItem)
            || heldItem.m_150930_(Items.f_42655_));
    }

    /**
     * Only custom leashes on the knot count, and a client level always yields false.
     */
    public static boolean shouldHandle(Player player, LeashFenceKnotEntity knot, ItemStack heldItem) {
        return isLeadOrEmpty(heldItem)
            && player.m_9236_() instanceof ServerLevel serverLevel
            && hasCustomLeashesTo(serverLevel, knot);
    }

    public static boolean tryHandle(Player player, Entity target, ItemStack heldItem, LeashAllSettings settings) {
        if (!(player.m_9236_() instanceof ServerLevel serverLevel) || !ForgeCustomLeashData.isSupportedTarget(target)) {
            return false;
        }

        // Transfer comes first. If nothing moved, control falls through, so an empty-handed click
        // on a held target can still detach it.
        if (player.m_6144_() && isTransferAttempt(player, target, heldItem, settings)) {
            int moved = movePlayerLeashesToTarget(serverLevel, player, target);
            if (moved > 0) {
                return true;
            }
        }

        if (tryDetachFromPlayer(player, target, heldItem)) {
            return true;
        }

        // Taking a target over from a non-player holder needs no item and uses none.
        if (tryTakeLeashFromNonPlayerHolder(player, target, settings)) {
            return true;
        }

        if (!heldItem.m_150930_(Items.f_42655_) || !ForgeLeashRules.canLeash(player, target, settings)) {
            return false;
        }

        // Clicking a target this player already holds reports success, consumes nothing, and
        // leaves it leashed.
        if (isHeldBy(player, target)) {
            return true;
        }

        // Targets held by a non-player were handled above, so a target held by another player is
        // refused.
        if (ForgeCustomLeashData.isLeashed(target)) {
            return false;
        }

        // leashToEntity may decline, so the result is checked again before any item is used.
        ForgeCustomLeashData.leashToEntity(target, player);
        if (!ForgeCustomLeashData.isLeashed(target)) {
            return false;
        }

        // One item is consumed only after the leash is confirmed, and only when
        // m_150110_().f_35937_ is false.
        if (!player.m_150110_().f_35937_) {
            heldItem.m_41774_(1);
        }

        return true;
    }

    public static boolean tryHandle(Player player, LeashFenceKnotEntity knot, ItemStack heldItem) {
        if (!(player.m_9236_() instanceof ServerLevel serverLevel) || !shouldHandle(player, knot, heldItem)) {
            return false;
        }

        // Returns true only if at least one leash was moved to the player.
        return moveLeashesFromHolderToPlayer(serverLevel, knot, player) > 0;
    }

    /**
     * Moves only custom leashes the player holds, and counts only those leashToFence accepts. Mob
     * leashes held by the player are left alone here.
     */
    public static int bindPlayerLeashesToFence(Player player, ServerLevel level, BlockPos fencePos) {
        int moved = 0;
        for (Entity entity : level.m_8583_()) {
            if (!ForgeCustomLeashData.isSupportedTarget(entity) || !isHeldBy(player, entity)) {
                continue;
            }

            if (ForgeCustomLeashData.leashToFence(entity, level, fencePos)) {
                moved++;
            }
        }

        return moved;
    }

    /**
     * The full level scan in hasPlayerLeashes comes last, after the cheaper checks.
     */
    private static boolean isTransferAttempt(Player player, Entity target, ItemStack heldItem, LeashAllSettings settings) {
        return player.m_9236_() instanceof ServerLevel serverLevel
            && player.m_6144_()
            && player != target
            && ForgeLeashRules.canLeash(player, target, settings)
            && isLeadOrEmpty(heldItem)
            && hasPlayerLeashes(serverLevel, player, target);
    }

    private static boolean isDetachAttempt(Player player, Entity target, ItemStack heldItem) {
        return heldItem.m_41619_() && isHeldBy(player, target);
    }

    private static boolean isTakeBackAttempt(Entity target, ItemStack heldItem) {
        return isLeadOrEmpty(heldItem) && isHeldByNonPlayer(target);
    }

    private static boolean isLeadOrEmpty(ItemStack heldItem) {
        return heldItem.m_41619_() || heldItem.m_150930_(Items.f_42655_);
    }

    /**
     * The target is skipped, so a player holding only the clicked entity has nothing to transfer.
     */
    private static boolean hasPlayerLeashes(ServerLevel level, Player player, Entity target) {
        for (Entity entity : level.m_8583_()) {
            if (entity == target) {
                continue;
            }

            if (entity instanceof Mob mob && mob.m_21523_() && mob.m_21524_() == player) {
                return true;
            }

            if (ForgeCustomLeashData.isSupportedTarget(entity) && isHeldBy(player, entity)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each move is counted only after checking that the holder really became the target. The
     * target is skipped so it is never leashed to itself.
     */
    private static int movePlayerLeashesToTarget(ServerLevel level, Player player, Entity target) {
        int moved = 0;
        for (Entity entity : level.m_8583_()) {
            if (entity == target) {
                continue;
            }

            if (entity instanceof Mob mob && mob.m_21523_() && mob.m_21524_() == player) {
                mob.m_21463_(target, true);
                if (mob.m_21524_() == target) {
                    moved++;
                }
                continue;
            }

            if (ForgeCustomLeashData.isSupportedTarget(entity) && isHeldBy(player, entity)) {
                ForgeCustomLeashData.leashToEntity(entity, target);
                if (isHeldBy(target, entity)) {
                    moved++;
                }
            }
        }

        return moved;
    }

    /**
     * Counts only confirmed moves, using the same pattern as movePlayerLeashesToTarget but toward
     * the player.
     */
    private static int moveLeashesFromHolderToPlayer(ServerLevel level, Entity holder, Player player) {
        int moved = 0;
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof Mob mob && mob.m_21523_() && mob.m_21524_() == holder) {
                mob.m_21463_(player, true);
                if (mob.m_21524_() == player) {
                    moved++;
                }
                continue;
            }

            if (ForgeCustomLeashData.isSupportedTarget(entity) && isHeldBy(holder, entity)) {
                ForgeCustomLeashData.leashToEntity(entity, player);
                if (isHeldBy(player, entity)) {
                    moved++;
                }
            }
        }

        // Remove the knot once nothing is tied to it anymore.
        if (moved > 0 && holder instanceof LeashFenceKnotEntity knot && !hasAnyLeashesTo(level, knot)) {
            knot.m_146870_();
        }

        return moved;
    }

    private static boolean tryDetachFromPlayer(Player player, Entity target, ItemStack heldItem) {
        if (!isDetachAttempt(player, target, heldItem)) {
            return false;
        }

        // Success is judged by whether the leash is actually gone, not by the clear call itself.
        ForgeCustomLeashData.clear(target, !player.m_150110_().f_35937_);
        return !ForgeCustomLeashData.isLeashed(target);
    }

    private static boolean tryTakeLeashFromNonPlayerHolder(Player player, Entity target, LeashAllSettings settings) {
        if (!isHeldByNonPlayer(target) || !ForgeLeashRules.canLeash(player, target, settings)) {
            return false;
        }

        ForgeCustomLeashData.leashToEntity(target, player);
        return isHeldBy(player, target);
    }

    private static boolean isHeldBy(Entity holder, Entity target) {
        if (!ForgeCustomLeashData.isSupportedTarget(target)) {
            return false;
        }

        // Knot holders are matched by the knot's m_31748_ position against fence leashes. Any
        // other holder is matched as an entity.
        if (holder instanceof LeashFenceKnotEntity knot) {
            return ForgeCustomLeashData.isHeldByFence(target, knot.m_31748_());
        }

        return ForgeCustomLeashData.isHeldByEntity(target, holder);
    }

    /**
     * Client levels return false. Any resolved holder whose entityHolder is not a Player counts as
     * a non-player holder.
     */
    private static boolean isHeldByNonPlayer(Entity target) {
        if (!(target.m_9236_() instanceof ServerLevel serverLevel) || !ForgeCustomLeashData.isSupportedTarget(target)) {
            return false;
        }

        ForgeCustomLeashData.HolderResolution resolution = ForgeCustomLeashData.resolve(serverLevel, target);
        return resolution.holderType() != ForgeCustomLeashData.CustomHolderType.NONE
            && !(resolution.entityHolder() instanceof Player);
    }

    /**
     * Checks only custom leashes. It gates knot clicks in shouldHandle.
     */
    private static boolean hasCustomLeashesTo(ServerLevel level, Entity holder) {
        for (Entity entity : level.m_8583_()) {
            if (ForgeCustomLeashData.isSupportedTarget(entity) && isHeldBy(holder, entity)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks both kinds of leash, so a knot still holding a Mob is kept.
     */
    private static boolean hasAnyLeashesTo(ServerLevel level, Entity holder) {
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof Mob mob && mob.m_21523_() && mob.m_21524_() == holder) {
                return true;
            }

            if (ForgeCustomLeashData.isSupportedTarget(entity) && isHeldBy(holder, entity)) {
                return true;
            }
        }

        return false;
    }
}
