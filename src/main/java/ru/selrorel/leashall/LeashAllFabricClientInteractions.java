/*
 * Answers, on the client, whether an interaction with an entity falls into a case this mod
 * handles. It combines the held item, sneaking, the vanilla leash state of mobs and the custom
 * leash data of players, boats and minecarts, scanning only the entities the client is rendering.
 * Every check here only reads state.
 */
package ru.selrorel.leashall;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class LeashAllFabricClientInteractions {
    private LeashAllFabricClientInteractions() {
    }

    public static boolean shouldIntercept(LocalPlayer player, Entity target, ItemStack heldItem) {
        // For mobs a held lead always counts, while an empty hand counts only when it starts a
        // transfer, a detach or a take-back.
        if (target instanceof Mob targetMob) {
            return isTransferAttempt(player, targetMob, heldItem)
                    || isDetachAttempt(player, targetMob, heldItem)
                    || isTakeBackAttempt(heldItem, targetMob)
                    || heldItem.is(Items.LEAD);
        }

        if (FabricCustomLeashData.isSupportedTarget(target)) {
            // In effect any lead or empty hand on a supported target qualifies, since the sneaking
            // case is covered by the other two.
            return heldItem.is(Items.LEAD) || (player.isShiftKeyDown() && isLeadOrEmpty(heldItem)) || heldItem.isEmpty();
        }

        if (target instanceof LeashFenceKnotEntity knot && FabricEntityCompat.level(player) instanceof ClientLevel clientLevel) {
            // A knot qualifies only if at least one mob or custom-leashed entity is tied to it.
            return isLeadOrEmpty(heldItem) && hasAnyLeashesTo(clientLevel, knot);
        }

        return false;
    }

    private static boolean isTransferAttempt(LocalPlayer player, Mob targetMob, ItemStack heldItem) {
        if (FabricEntityCompat.level(player) instanceof ClientLevel clientLevel) {
            // A transfer needs sneaking, a lead or empty hand, and some other entity already
            // leashed to this player.
            return player.isShiftKeyDown() && isLeadOrEmpty(heldItem) && hasPlayerLeashes(clientLevel, player, targetMob);
        }
        return false;
    }

    private static boolean isDetachAttempt(LocalPlayer player, Mob targetMob, ItemStack heldItem) {
        return heldItem.isEmpty() && isHeldByPlayer(targetMob, player);
    }

    private static boolean isTakeBackAttempt(ItemStack heldItem, Mob targetMob) {
        return isLeadOrEmpty(heldItem) && isHeldByNonPlayer(targetMob);
    }

    private static boolean isLeadOrEmpty(ItemStack heldItem) {
        return heldItem.isEmpty() || heldItem.is(Items.LEAD);
    }

    private static boolean hasPlayerLeashes(ClientLevel level, LocalPlayer player, Mob targetMob) {
        for (Entity entity : level.entitiesForRendering()) {
            // Vanilla leashes compare the holder by identity and custom leashes by the player's
            // UUID; the target itself is skipped so it cannot count toward its own transfer.
            if (entity instanceof Mob mob && mob != targetMob && mob.isLeashed() && mob.getLeashHolder() == player) {
                return true;
            }
            if (FabricCustomLeashData.isSupportedTarget(entity) && entity != targetMob && FabricCustomLeashData.isHeldByEntity(entity, player)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAnyLeashesTo(ClientLevel level, Entity holder) {
        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof Mob mob && mob.isLeashed() && mob.getLeashHolder() == holder) {
                return true;
            }
            if (FabricCustomLeashData.isSupportedTarget(entity)) {
                // Knots match custom leashes by fence position and other holders by UUID, because
                // a fence-held entity stores no holder UUID.
                if (holder instanceof LeashFenceKnotEntity knot && FabricCustomLeashData.isHeldByFence(entity, knot.getPos())) {
                    return true;
                }
                if (!(holder instanceof LeashFenceKnotEntity) && FabricCustomLeashData.isHeldByEntity(entity, holder)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isHeldByPlayer(Mob targetMob, Player player) {
        Entity leashHolder = targetMob.getLeashHolder();
        // Matches by UUID rather than object identity.
        return leashHolder instanceof Player leashPlayer && leashPlayer.getUUID().equals(player.getUUID());
    }

    private static boolean isHeldByNonPlayer(Mob targetMob) {
        Entity leashHolder = targetMob.getLeashHolder();
        // True for a knot or any other non-player holder, which is what makes a take-back apply.
        return leashHolder != null && !(leashHolder instanceof Player);
    }
}
