/*
 * Intercepts player right-clicks on blocks and entities so leashes can be moved, attached or
 * released. onRightClickBlock acts only on the server, only with an empty hand or Items.f_42655_,
 * and only on a block in BlockTags.f_13039_ while the player holds some leash. It then asks
 * LeashFenceBindingHelper and ForgeCustomLeashInteractions to bind those leashes at the clicked
 * position. onEntityInteract hands Mob and LeashFenceKnotEntity targets to ForgeLeashInteractions:
 * first shouldHandle decides whether to claim the click, then tryHandle does the work on the
 * server. Either handler cancels the event only when something was moved or handled.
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
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import ru.selrorel.leashall.LeashFenceBindingHelper;
import ru.selrorel.leashall.config.ForgeLeashConfig;
import ru.selrorel.leashall.custom.ForgeCustomLeashData;
import ru.selrorel.leashall.custom.ForgeCustomLeashInteractions;

public final class ForgeLeashHandler {
    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND && event.getHand() != InteractionHand.OFF_HAND) {
            return;
        }

        ItemStack heldItem = event.getItemStack();
        if (!heldItem.m_41619_() && !heldItem.m_150930_(Items.f_42655_)) {
            return;
        }

        Player player = event.getEntity();
        // The client returns here without cancelling, so the fence binding below runs only on the
        // server.
        if (player.m_9236_().f_46443_) {
            return;
        }

        if (!player.m_9236_().m_8055_(event.getPos()).m_204336_(BlockTags.f_13039_)) {
            return;
        }

        if (!hasPlayerLeashes(player)) {
            return;
        }

        int moved = LeashFenceBindingHelper.bindPlayerLeashesToFence(player, player.m_9236_(), event.getPos());
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            // Custom bindings need a ServerLevel; on any other level only the count from
            // LeashFenceBindingHelper is used.
            moved += ForgeCustomLeashInteractions.bindPlayerLeashesToFence(player, serverLevel, event.getPos());
        }
        // A total of zero leaves the event uncancelled, so the block click goes on to normal
        // handling, for example on a fence when nothing could be bound.
        if (moved <= 0) {
            return;
        }

        event.setCancellationResult(InteractionResult.CONSUME);
        event.setCanceled(true);
    }

    private boolean hasPlayerLeashes(Player player) {
        // Vanilla holders are looked for only inside the box AABB.m_165882_ builds from the
        // player's position with 32.0 on each axis, while custom targets below are scanned across
        // every entity in the server level.
        for (Mob mob : player.m_9236_().m_45976_(Mob.class, AABB.m_165882_(player.m_20182_(), 32.0D, 32.0D, 32.0D))) {
            if (mob.m_21523_() && mob.m_21524_() == player) {
                return true;
            }
        }

        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            for (net.minecraft.world.entity.Entity entity : serverLevel.m_8583_()) {
                if (ForgeCustomLeashData.isSupportedTarget(entity) && ForgeCustomLeashData.isHeldByEntity(entity, player)) {
                    return true;
                }
            }
        }

        return false;
    }

    @SubscribeEvent
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        Entity target = event.getTarget();
        if (!(target instanceof Mob) && !(target instanceof LeashFenceKnotEntity)) {
            return;
        }

        if (event.getHand() != InteractionHand.MAIN_HAND && event.getHand() != InteractionHand.OFF_HAND) {
            return;
        }

        ItemStack heldItem = event.getItemStack();
        Player player = event.getEntity();
        boolean shouldHandle = target instanceof Mob mob
            ? ForgeLeashInteractions.shouldHandle(player, mob, heldItem, ForgeLeashConfig.settings())
            : ForgeLeashInteractions.shouldHandle(player, (LeashFenceKnotEntity) target, heldItem);
        if (!shouldHandle) {
            return;
        }

        // On the client the click is claimed with SUCCESS as soon as shouldHandle agrees, without
        // calling tryHandle; the server side performs the actual change.
        if (player.m_9236_().f_46443_) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }

        boolean handled = target instanceof Mob mob
            ? ForgeLeashInteractions.tryHandle(player, mob, heldItem, ForgeLeashConfig.settings())
            : ForgeLeashInteractions.tryHandle(player, (LeashFenceKnotEntity) target, heldItem);
        // A failed server attempt leaves the event alone, so other handling of the click
        // continues.
        if (!handled) {
            return;
        }

        event.setCancellationResult(InteractionResult.CONSUME);
        event.setCanceled(true);
    }
}
