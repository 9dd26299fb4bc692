/*
 * Decides whether a player's click on a mob or fence knot is a leash action, and performs it on
 * the server. The handler calls shouldHandle first on both sides, then tryHandle on the server.
 * For a mob, tryHandle tries these in order: moving the sneaking player's other leashes onto the
 * target, unleashing from the player, taking the mob from a non-player holder, then leashing it
 * with a held lead. For a knot, every mob tied to it moves to the player and the knot is discarded
 * once empty. Each leash change counts as done only after getLeashHolder is read back and shows
 * the new holder. The helpers scan every entity in the level.
 */
package ru.selrorel.leashall.event;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import ru.selrorel.leashall.config.LeashAllSettings;
import ru.selrorel.leashall.config.NeoForgeLeashRules;

final class NeoForgeLeashInteractions {
    private NeoForgeLeashInteractions() {
    }

    static boolean tryHandle(Player player, Mob targetMob, ItemStack heldItem, LeashAllSettings settings) {
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        // Transfer is checked before detach. A sneaking empty-handed click on the player's own mob
        // therefore rebinds their other mobs instead of unleashing it. Example: the player leads a
        // cow and a pig and sneak-clicks a sheep, so both are tied to the sheep. If nothing moves,
        // the later steps still run.
        if (player.isShiftKeyDown() && isTransferAttempt(player, targetMob, heldItem, settings)) {
            int movedLeashes = movePlayerLeashesToMob(serverLevel, player, targetMob);
            if (movedLeashes > 0) {
                return true;
            }
        }
        if (tryDetachFromPlayer(player, targetMob, heldItem)) {
            return true;
        }
        // Takes a mob from a knot or another mob holder whenever canLeash allows it, before any
        // lead is required.
        if (tryTakeLeashFromNonPlayerHolder(player, targetMob, settings)) {
            return true;
        }
        // A new leash from nothing requires a lead in hand.
        if (!heldItem.is(Items.LEAD)) {
            return false;
        }
        if (!NeoForgeLeashRules.canLeash(player, targetMob, settings)) {
            return false;
        }

        Entity current = targetMob.getLeashHolder();
        // A mob this player already leads counts as handled, and no lead is used.
        if (current == player) {
            return true;
        }
        // Non-player holders were dealt with above, so here the mob is held by another player and
        // is refused.
        if (current != null) {
            return false;
        }

        targetMob.setLeashedTo(player, true);
        if (targetMob.getLeashHolder() != player) {
            return false;
        }
        // Creative players keep the lead; others lose one from the stack.
        if (!player.getAbilities().instabuild) {
            heldItem.shrink(1);
        }
        return true;
    }

    private static boolean isTargetAllowed(Mob targetMob, LeashAllSettings settings) {
        return NeoForgeLeashRules.isEntityAllowed(targetMob, settings);
    }

    static boolean shouldHandle(Player player, Mob targetMob, ItemStack heldItem, LeashAllSettings settings) {
        // The checks are ORed, so holding a lead is enough on its own. Every lead click on a mob
        // reaches tryHandle, which may still return false.
        return isTransferAttempt(player, targetMob, heldItem, settings)
                || isDetachAttempt(player, targetMob, heldItem)
                || isTakeBackAttempt(heldItem, targetMob)
                || heldItem.is(Items.LEAD);
    }

    static boolean shouldHandle(Player player, LeashFenceKnotEntity knot, ItemStack heldItem) {
        if (!isLeadOrEmpty(heldItem)) {
            return false;
        }
        // Only the server can check for tied mobs. The client accepts any lead or empty click, and
        // the server check decides the outcome.
        if (player.level() instanceof ServerLevel serverLevel) {
            return hasMobsLeashedTo(serverLevel, knot);
        }
        return true;
    }

    static boolean tryHandle(Player player, LeashFenceKnotEntity knot, ItemStack heldItem) {
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return false;
        }
        // The check is repeated here so this method refuses the click even when called without the
        // handler's prior shouldHandle check.
        if (!shouldHandle(player, knot, heldItem)) {
            return false;
        }
        return moveLeashesFromHolderToPlayer(serverLevel, knot, player) > 0;
    }

    private static boolean isTransferAttempt(Player player, Mob targetMob, ItemStack heldItem, LeashAllSettings settings) {
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return false;
        }
        // All four must hold: sneaking, the target allowed by config, a lead or empty hand, and at
        // least one other mob led by this player.
        return player.isShiftKeyDown()
                && isTargetAllowed(targetMob, settings)
                && isLeadOrEmpty(heldItem)
                && hasPlayerLeashes(serverLevel, player, targetMob);
    }

    private static boolean isDetachAttempt(Player player, Mob targetMob, ItemStack heldItem) {
        return heldItem.isEmpty() && targetMob.getLeashHolder() == player;
    }

    private static boolean isTakeBackAttempt(ItemStack heldItem, Mob targetMob) {
        return isLeadOrEmpty(heldItem) && isHeldByNonPlayer(targetMob);
    }

    private static boolean isLeadOrEmpty(ItemStack heldItem) {
        return heldItem.isEmpty() || heldItem.is(Items.LEAD);
    }

    private static boolean hasPlayerLeashes(ServerLevel level, Player player, Mob targetMob) {
        for (Entity entity : level.getAllEntities()) {
            // The target is excluded, so leading only the target does not count as a transfer.
            if (entity instanceof Mob mob && mob != targetMob && mob.isLeashed() && mob.getLeashHolder() == player) {
                return true;
            }
        }
        return false;
    }

    private static int movePlayerLeashesToMob(ServerLevel level, Player player, Mob targetMob) {
        int movedLeashes = 0;
        for (Entity entity : level.getAllEntities()) {
            // The target is skipped so it is never leashed to itself.
            if (!(entity instanceof Mob mob) || mob == targetMob || !mob.isLeashed() || mob.getLeashHolder() != player) {
                continue;
            }
            // A mob counts as moved only if it now reports the target as its holder.
            mob.setLeashedTo(targetMob, true);
            if (mob.getLeashHolder() == targetMob) {
                movedLeashes++;
            }
        }
        return movedLeashes;
    }

    private static int moveLeashesFromHolderToPlayer(ServerLevel level, Entity holder, Player player) {
        int movedLeashes = 0;
        for (Entity entity : level.getAllEntities()) {
            if (!(entity instanceof Mob mob) || !mob.isLeashed() || mob.getLeashHolder() != holder) {
                continue;
            }
            mob.setLeashedTo(player, true);
            if (mob.getLeashHolder() == player) {
                movedLeashes++;
            }
        }
        // The knot is discarded only after at least one mob left it and none remain tied to it.
        if (movedLeashes > 0 && holder instanceof LeashFenceKnotEntity knot && !hasMobsLeashedTo(level, knot)) {
            knot.discard();
        }
        return movedLeashes;
    }

    private static boolean tryDetachFromPlayer(Player player, Mob targetMob, ItemStack heldItem) {
        if (!isDetachAttempt(player, targetMob, heldItem)) {
            return false;
        }
        // Creative players get removeLeash; others get dropLeash, which in vanilla drops the lead
        // as an item.
        if (player.getAbilities().instabuild) {
            targetMob.removeLeash();
        } else {
            targetMob.dropLeash();
        }
        // Success means the mob has no holder afterward.
        return targetMob.getLeashHolder() == null;
    }

    private static boolean tryTakeLeashFromNonPlayerHolder(Player player, Mob targetMob, LeashAllSettings settings) {
        if (!isHeldByNonPlayer(targetMob)) {
            return false;
        }
        if (!NeoForgeLeashRules.canLeash(player, targetMob, settings)) {
            return false;
        }
        targetMob.setLeashedTo(player, true);
        return targetMob.getLeashHolder() == player;
    }

    private static boolean isHeldByNonPlayer(Mob targetMob) {
        Entity holder = targetMob.getLeashHolder();
        // Any holder that is not a player counts, such as a fence knot or another mob.
        return holder != null && !(holder instanceof Player);
    }

    private static boolean hasMobsLeashedTo(ServerLevel level, Entity holder) {
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Mob mob && mob.isLeashed() && mob.getLeashHolder() == holder) {
                return true;
            }
        }
        return false;
    }
}
