/*
 * Two event handlers route player clicks to the leash logic, and they only cancel an event when
 * leash work actually happened. Right-clicking a fence block with a lead or an empty hand binds
 * the player's leashed mobs to that fence through two helpers whose counts are added together.
 * Right-clicking a Mob or fence knot asks NeoForgeLeashInteractions whether the click is
 * leash-related. If it is, the client side cancels at once with SUCCESS, and the server performs
 * the action and cancels with CONSUME only if tryHandle reports success. Any click left
 * uncancelled continues to normal interaction handling.
 */
package ru.selrorel.leashall.event;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import ru.selrorel.leashall.LeashFenceBindingHelper;
import ru.selrorel.leashall.config.NeoForgeLeashConfig;
import ru.selrorel.leashall.custom.NeoForgeCustomLeashInteractions;

public final class NeoForgeLeashHandler {
    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND
                && event.getHand() != InteractionHand.OFF_HAND) {
            return;
        }

        ItemStack held = event.getItemStack();
        // Any item other than a lead leaves the fence click to normal block use.
        if (!held.isEmpty() && !held.is(Items.LEAD)) {
            return;
        }

        Player player = event.getEntity();
        // The client returns here for every fence click, so fence binding and its cancellation
        // happen only on the server.
        if (player.level().isClientSide()
                || !player.level().getBlockState(event.getPos()).is(BlockTags.FENCES)) {
            return;
        }

        // This pre-check avoids calling both binding helpers when the player leads nothing.
        if (!hasPlayerLeashes(player)) {
            return;
        }

        int moved = LeashFenceBindingHelper.bindPlayerLeashesToFence(player, player.level(), event.getPos());
        // The cast relies on the client-side return above. Counts from both helpers add up, for
        // example 2 vanilla leashes plus 1 custom leash gives moved = 3.
        moved += NeoForgeCustomLeashInteractions.bindPlayerLeashesToFence(player, (ServerLevel) player.level(), event.getPos());

        // When nothing was bound, the event is left untouched and the fence behaves as usual.
        if (moved <= 0) {
            return;
        }

        event.setCancellationResult(InteractionResult.CONSUME);
        event.setCanceled(true);
    }

    private boolean hasPlayerLeashes(Player player) {
        // Custom leashes are checked first. The nearby mob scan runs only when none are found.
        if (player.level() instanceof ServerLevel serverLevel
                && NeoForgeCustomLeashInteractions.hasPlayerLeashes(serverLevel, player)) {
            return true;
        }
        // AABB.ofSize takes full edge lengths, so this box reaches 16 blocks each way from the
        // player. A mob led from farther away is not found by this scan.
        double range = 32.0;
        for (Mob mob : player.level().getEntitiesOfClass(Mob.class, AABB.ofSize(player.position(), range, range, range))) {
            if (mob.isLeashed() && mob.getLeashHolder() == player) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        Entity target = event.getTarget();
        // Clicks on any other entity type are ignored.
        if (!(target instanceof Mob) && !(target instanceof LeashFenceKnotEntity)) {
            return;
        }
        if (event.getHand() != InteractionHand.MAIN_HAND
                && event.getHand() != InteractionHand.OFF_HAND) {
            return;
        }

        ItemStack held = event.getItemStack();
        Player player = event.getEntity();
        boolean shouldHandle;
        // Only the mob path takes the config settings. The knot path needs only the player, the
        // knot and the held item.
        if (target instanceof Mob targetMob) {
            shouldHandle = NeoForgeLeashInteractions.shouldHandle(
                    player,
                    targetMob,
                    held,
                    NeoForgeLeashConfig.settings()
            );
        } else {
            shouldHandle = NeoForgeLeashInteractions.shouldHandle(player, (LeashFenceKnotEntity) target, held);
        }
        if (!shouldHandle) {
            return;
        }

        // The client cannot run the server-side scans, so it trusts shouldHandle and cancels with
        // SUCCESS. The real change is made by the server branch below.
        if (player.level().isClientSide()) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }

        boolean handled;
        if (target instanceof Mob targetMob) {
            handled = NeoForgeLeashInteractions.tryHandle(player, targetMob, held, NeoForgeLeashConfig.settings());
        } else {
            handled = NeoForgeLeashInteractions.tryHandle(player, (LeashFenceKnotEntity) target, held);
        }
        // The server may still decline, for example when the rules forbid leashing this mob. The
        // event is then left uncancelled for default handling.
        if (!handled) {
            return;
        }

        event.setCancellationResult(InteractionResult.CONSUME);
        event.setCanceled(true);
    }
}
