/*
 * Decides on and performs leash actions when a player clicks a Mob or a LeashFenceKnotEntity, for
 * both vanilla leashes (m_21523_, m_21524_, m_21463_) and custom ones kept through
 * ForgeCustomLeashData. The shouldHandle overloads are predicates the event handler uses to claim
 * a click, and the tryHandle overloads act only on a ServerLevel. Most helpers scan every entity
 * from ServerLevel.m_8583_. A move counts only if the holder read back afterwards matches, so
 * callers treat a zero count as nothing done.
 */
package ru.selrorel.leashall.event;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import ru.selrorel.leashall.config.ForgeLeashRules;
import ru.selrorel.leashall.config.LeashAllSettings;
import ru.selrorel.leashall.custom.ForgeCustomLeashData;

final class ForgeLeashInteractions {
    private ForgeLeashInteractions() {
    }

    /**
     * Tries the actions in a fixed order, and the first success ends the call: a sneaking transfer
     * of the player's other leashes onto this mob, then tryDetachFromPlayer, then taking the mob
     * from a non-player holder, then attaching with Items.f_42655_. A transfer that moves nothing
     * falls through to the later steps.
     */
    static boolean tryHandle(Player player, Mob targetMob, ItemStack heldItem, LeashAllSettings settings) {
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) {
            return false;
        }

        if (player.m_6144_() && isTransferAttempt(player, targetMob, heldItem, settings)) {
            int movedLeashes = movePlayerLeashesToMob(serverLevel, player, targetMob);
            if (movedLeashes > 0) {
                return true;
            }
        }

        if (tryDetachFromPlayer(player, targetMob, heldItem)) {
            return true;
        }

        if (tryTakeLeashFromNonPlayerHolder(player, targetMob, settings)) {
            return true;
        }

        if (!heldItem.m_150930_(Items.f_42655_)) {
            return false;
        }

        if (!ForgeLeashRules.canLeash(player, targetMob, settings)) {
            return false;
        }

        Entity leashHolder = targetMob.m_21524_();
        // A mob already held by this player counts as handled, so the click is consumed without
        // using up an item.
        if (leashHolder == player) {
            return true;
        }

        // A mob held by another player is not taken over, because tryTakeLeashFromNonPlayerHolder
        // only accepts non-player holders.
        if (leashHolder != null) {
            return false;
        }

        targetMob.m_21463_(player, true);
        // The holder is read back after m_21463_ because the attach may not take effect, and the
        // item is consumed only when it did.
        if (targetMob.m_21524_() != player) {
            return false;
        }

        if (!player.m_150110_().f_35937_) {
            heldItem.m_41774_(1);
        }
        return true;
    }

    private static boolean isTargetAllowed(Mob targetMob, LeashAllSettings settings) {
        return ForgeLeashRules.isEntityAllowed(targetMob, settings);
    }

    /**
     * True for any click with Items.f_42655_ in hand, so such clicks are claimed even when
     * tryHandle later returns false.
     */
    static boolean shouldHandle(Player player, Mob targetMob, ItemStack heldItem, LeashAllSettings settings) {
        return isTransferAttempt(player, targetMob, heldItem, settings)
            || isDetachAttempt(player, targetMob, heldItem)
            || isTakeBackAttempt(heldItem, targetMob)
            || heldItem.m_150930_(Items.f_42655_);
    }

    static boolean shouldHandle(Player player, LeashFenceKnotEntity knot, ItemStack heldItem) {
        if (!isLeadOrEmpty(heldItem)) {
            return false;
        }
        return player.m_9236_() instanceof ServerLevel serverLevel && hasAnyLeashedTo(serverLevel, knot);
    }

    static boolean tryHandle(Player player, LeashFenceKnotEntity knot, ItemStack heldItem) {
        if (!(player.m_9236_() instanceof ServerLevel serverLevel) || !shouldHandle(player, knot, heldItem)) {
            return false;
        }

        return moveLeashesFromHolderToPlayer(serverLevel, knot, player) > 0;
    }

    /**
     * The ServerLevel and sneak checks make this false on the client.
     */
    private static boolean isTransferAttempt(Player player, Mob targetMob, ItemStack heldItem, LeashAllSettings settings) {
        return player.m_9236_() instanceof ServerLevel serverLevel
            && player.m_6144_()
            && isTargetAllowed(targetMob, settings)
            && isLeadOrEmpty(heldItem)
            && hasPlayerLeashes(serverLevel, player, targetMob);
    }

    private static boolean isDetachAttempt(Player player, Mob targetMob, ItemStack heldItem) {
        return heldItem.m_41619_() && targetMob.m_21524_() == player;
    }

    private static boolean isTakeBackAttempt(ItemStack heldItem, Mob targetMob) {
        return isLeadOrEmpty(heldItem) && isHeldByNonPlayer(targetMob);
    }

    private static boolean isLeadOrEmpty(ItemStack heldItem) {
        return heldItem.m_41619_() || heldItem.m_150930_(Items.f_42655_);
    }

    /**
     * The clicked mob is skipped, so a player who sneak-clicks the only mob they hold gets false
     * and there is nothing to transfer.
     */
    private static boolean hasPlayerLeashes(ServerLevel level, Player player, Mob targetMob) {
        for (Entity entity : level.m_8583_()) {
            if (entity == targetMob) {
                continue;
            }
            if (entity instanceof Mob mob && mob.m_21523_() && mob.m_21524_() == player) {
                return true;
            }
            if (ForgeCustomLeashData.isSupportedTarget(entity) && ForgeCustomLeashData.isHeldByEntity(entity, player)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reattaches every vanilla or custom leash the player holds, except the target's own, to
     * targetMob and counts only those whose holder reads back as targetMob; for example, three
     * held mobs where one keeps its old holder give 2.
     */
    private static int movePlayerLeashesToMob(ServerLevel level, Player player, Mob targetMob) {
        int movedLeashes = 0;
        for (Entity entity : level.m_8583_()) {
            if (entity == targetMob) {
                continue;
            }
            if (entity instanceof Mob mob && mob.m_21523_() && mob.m_21524_() == player) {
                mob.m_21463_(targetMob, true);
                if (mob.m_21524_() == targetMob) {
                    movedLeashes++;
                }
                continue;
            }
            if (ForgeCustomLeashData.isSupportedTarget(entity) && ForgeCustomLeashData.isHeldByEntity(entity, player)) {
                ForgeCustomLeashData.leashToEntity(entity, targetMob);
                if (ForgeCustomLeashData.isHeldByEntity(entity, targetMob)) {
                    movedLeashes++;
                }
            }
        }
        return movedLeashes;
    }

    /**
     * Custom leashes are matched by the knot's m_31748_ value; for a holder that is not a
     * LeashFenceKnotEntity, null is passed to isHeldByFence instead.
     */
    private static int moveLeashesFromHolderToPlayer(ServerLevel level, Entity holder, Player player) {
        int movedLeashes = 0;
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof Mob mob && mob.m_21523_() && mob.m_21524_() == holder) {
                mob.m_21463_(player, true);
                if (mob.m_21524_() == player) {
                    movedLeashes++;
                }
                continue;
            }
            if (ForgeCustomLeashData.isSupportedTarget(entity)
                && ForgeCustomLeashData.isHeldByFence(entity, holder instanceof LeashFenceKnotEntity knot ? knot.m_31748_() : null)) {
                ForgeCustomLeashData.leashToEntity(entity, player);
                if (ForgeCustomLeashData.isHeldByEntity(entity, player)) {
                    movedLeashes++;
                }
            }
        }
        // The knot gets m_146870_ only after at least one leash moved and nothing vanilla or
        // custom is still tied to it.
        if (movedLeashes > 0 && holder instanceof LeashFenceKnotEntity knot && !hasAnyLeashedTo(level, knot)) {
            knot.m_146870_();
        }
        return movedLeashes;
    }

    private static boolean tryDetachFromPlayer(Player player, Mob targetMob, ItemStack heldItem) {
        if (!isDetachAttempt(player, targetMob, heldItem)) {
            return false;
        }

        // The second argument is false when player.m_150110_().f_35937_ is set, and success is
        // judged by m_21524_ returning null afterwards.
        targetMob.m_21455_(true, !player.m_150110_().f_35937_);
        return targetMob.m_21524_() == null;
    }

    /**
     * Any non-player holder can be replaced by this player whenever ForgeLeashRules.canLeash
     * allows it, whatever item is held.
     */
    private static boolean tryTakeLeashFromNonPlayerHolder(Player player, Mob targetMob, LeashAllSettings settings) {
        if (!isHeldByNonPlayer(targetMob)) {
            return false;
        }

        if (!ForgeLeashRules.canLeash(player, targetMob, settings)) {
            return false;
        }

        targetMob.m_21463_(player, true);
        return targetMob.m_21524_() == player;
    }

    private static boolean isHeldByNonPlayer(Mob targetMob) {
        Entity leashHolder = targetMob.m_21524_();
        return leashHolder != null && !(leashHolder instanceof Player);
    }

    private static boolean hasMobsLeashedTo(ServerLevel level, Entity holder) {
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof Mob mob && mob.m_21523_() && mob.m_21524_() == holder) {
                return true;
            }
        }
        return false;
    }

    /**
     * Vanilla leashes are checked for any holder, but custom leashes only when the holder is a
     * LeashFenceKnotEntity, matched through its m_31748_ value.
     */
    private static boolean hasAnyLeashedTo(ServerLevel level, Entity holder) {
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof Mob mob && mob.m_21523_() && mob.m_21524_() == holder) {
                return true;
            }
            if (holder instanceof LeashFenceKnotEntity knot
                && ForgeCustomLeashData.isSupportedTarget(entity)
                && ForgeCustomLeashData.isHeldByFence(entity, knot.m_31748_())) {
                return true;
            }
        }
        return false;
    }
}
