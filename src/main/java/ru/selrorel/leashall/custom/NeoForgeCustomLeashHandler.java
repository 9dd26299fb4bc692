/*
 * Connects player interactions and server level ticks to the custom leash system. Right-clicking a
 * fence with a lead or an empty hand ties the player's custom leashes to it. Interactions with
 * supported targets or with knots go to the interaction helpers. After each server level tick it
 * walks every entity, checks each stored holder, breaks or pulls the leash, and collects entries.
 * Every 10th game tick those entries are sent to each player in that level.
 */
package ru.selrorel.leashall.custom;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import ru.selrorel.leashall.config.NeoForgeLeashConfig;

public final class NeoForgeCustomLeashHandler {
    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND && event.getHand() != InteractionHand.OFF_HAND) {
            return;
        }

        ItemStack heldItem = event.getItemStack();
        // Only an empty hand or a lead is handled; any other item is left to vanilla.
        if (!heldItem.isEmpty() && !heldItem.is(Items.LEAD)) {
            return;
        }

        Player player = event.getEntity();
        // Binding happens only on the server; the client-side event is left untouched.
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (!player.level().getBlockState(event.getPos()).is(BlockTags.FENCES)) {
            return;
        }

        // A count of zero or less means nothing was bound, so vanilla fence handling goes ahead.
        if (NeoForgeCustomLeashInteractions.bindPlayerLeashesToFence(player, serverLevel, event.getPos()) <= 0) {
            return;
        }

        event.setCancellationResult(InteractionResult.CONSUME);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!shouldHandle(event.getEntity(), event.getTarget(), event.getHand(), event.getItemStack())) {
            return;
        }

        // The client claims the interaction as soon as shouldHandle agrees, without waiting for
        // the server's tryHandle result.
        if (event.getEntity().level().isClientSide()) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }

        // On the server the event is cancelled only when tryHandle reports that it acted.
        if (!handle(event.getEntity(), event.getTarget(), event.getItemStack())) {
            return;
        }

        event.setCancellationResult(InteractionResult.CONSUME);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!shouldHandle(event.getEntity(), event.getTarget(), event.getHand(), event.getItemStack())) {
            return;
        }

        if (event.getEntity().level().isClientSide()) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }

        if (!handle(event.getEntity(), event.getTarget(), event.getItemStack())) {
            return;
        }

        event.setCancellationResult(InteractionResult.CONSUME);
        event.setCanceled(true);
    }

    /**
     * Only supported targets and fence knots pass. Knots use the knot overload; other targets also
     * get the current config settings.
     */
    private boolean shouldHandle(Player player, Entity target, InteractionHand hand, ItemStack heldItem) {
        if (!NeoForgeCustomLeashData.isSupportedTarget(target) && !(target instanceof LeashFenceKnotEntity)) {
            return false;
        }
        if (hand != InteractionHand.MAIN_HAND && hand != InteractionHand.OFF_HAND) {
            return false;
        }
        return target instanceof LeashFenceKnotEntity knot
            ? NeoForgeCustomLeashInteractions.shouldHandle(player, knot, heldItem)
            : NeoForgeCustomLeashInteractions.shouldHandle(player, target, heldItem, NeoForgeLeashConfig.settings());
    }

    private boolean handle(Player player, Entity target, ItemStack heldItem) {
        return target instanceof LeashFenceKnotEntity knot
            ? NeoForgeCustomLeashInteractions.tryHandle(player, knot, heldItem)
            : NeoForgeCustomLeashInteractions.tryHandle(player, target, heldItem, NeoForgeLeashConfig.settings());
    }

    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // Entries are rebuilt every tick, because pulling and break checks run every tick even
        // though syncing happens less often.
        List<NeoForgeCustomLeashNetworking.CustomLeashEntry> entries = new ArrayList<>();
        for (Entity entity : NeoForgeCustomLeashData.getAllEntitiesIncludingPlayers(level)) {
            // Leash data left on an entity type that is not supported is skipped here and never
            // cleared.
            if (!NeoForgeCustomLeashData.isSupportedTarget(entity) || !NeoForgeCustomLeashData.isLeashed(entity)) {
                continue;
            }

            NeoForgeCustomLeashData.HolderResolution resolution = NeoForgeCustomLeashData.resolve(level, entity);
            // A holder that cannot be resolved ends the leash and drops a lead.
            if (resolution.holderType() == NeoForgeCustomLeashData.CustomHolderType.NONE) {
                NeoForgeCustomLeashData.clear(entity, true);
                continue;
            }

            if (resolution.holderType() == NeoForgeCustomLeashData.CustomHolderType.ENTITY) {
                // Breaking is checked before pulling, so an entity past the break distance is
                // freed instead of being yanked.
                if (NeoForgeCustomLeashController.shouldBreak(entity, NeoForgeCustomLeashController.getAnchor(resolution.entityHolder()))) {
                    NeoForgeCustomLeashData.clear(entity, true);
                    continue;
                }

                NeoForgeCustomLeashController.tick(entity, NeoForgeCustomLeashController.getAnchor(resolution.entityHolder()));
                entries.add(new NeoForgeCustomLeashNetworking.CustomLeashEntry(
                    entity.getId(),
                    resolution.holderType(),
                    resolution.entityHolder().getId(),
                    null
                ));
                continue;
            }

            BlockPos fencePos = resolution.fencePos();
            // A fence resolution without a position is treated as broken as well.
            if (fencePos == null
                || NeoForgeCustomLeashController.shouldBreak(entity, NeoForgeCustomLeashController.getFenceAnchor(fencePos))) {
                NeoForgeCustomLeashData.clear(entity, true);
                continue;
            }

            NeoForgeCustomLeashController.tick(entity, NeoForgeCustomLeashController.getFenceAnchor(fencePos));
            entries.add(new NeoForgeCustomLeashNetworking.CustomLeashEntry(
                entity.getId(),
                resolution.holderType(),
                0,
                fencePos
            ));
        }

        // Sync leash state to clients every 10 ticks
        if (level.getGameTime() % 10L != 0L) {
            return;
        }

        // Each player receives only the entries collected for the level being ticked.
        for (ServerPlayer player : level.players()) {
            NeoForgeCustomLeashNetworking.sync(player, entries);
        }
    }
}
