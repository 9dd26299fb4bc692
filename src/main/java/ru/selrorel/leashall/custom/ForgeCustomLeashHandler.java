/*
 * Routes player clicks on supported entities into ForgeCustomLeashInteractions, and once per
 * server level tick keeps every custom leash up to date and sends a snapshot to clients. Both
 * interaction events share one handler. The client cancels the event when shouldHandle claims the
 * click, and the server cancels only when tryHandle actually changes something. The tick pass
 * resolves each leashed entity's holder, clears leashes whose holder is gone or that should break,
 * and pulls the rest toward an entity or fence anchor. It collects one entry per surviving leash
 * and sends the list every tenth tick.
 */
package ru.selrorel.leashall.custom;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import ru.selrorel.leashall.config.ForgeLeashConfig;

public final class ForgeCustomLeashHandler {
    @SubscribeEvent
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        handleEntityInteract(event.getEntity(), event.getTarget(), event.getHand(), event.getItemStack(), event);
    }

    @SubscribeEvent
    public void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        // Same path as onEntityInteract. The self-test leashes its minecart through this variant.
        handleEntityInteract(event.getEntity(), event.getTarget(), event.getHand(), event.getItemStack(), event);
    }

    private void handleEntityInteract(Player player, Entity target, InteractionHand hand, ItemStack heldItem, PlayerInteractEvent event) {
        if (!ForgeCustomLeashData.isSupportedTarget(target)) {
            return;
        }

        if (hand != InteractionHand.MAIN_HAND && hand != InteractionHand.OFF_HAND) {
            return;
        }

        // Both sides evaluate this predicate, which changes no state. On the client it is the only
        // basis for cancelling.
        boolean shouldHandle = ForgeCustomLeashInteractions.shouldHandle(player, target, heldItem, ForgeLeashConfig.settings());
        if (!shouldHandle) {
            return;
        }

        // Client side only claims the interaction; the server performs it.
        if (player.m_9236_().f_46443_) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }

        // tryHandle can still refuse after shouldHandle agreed, for example when the target is
        // already leashed to another player. The event then continues uncancelled.
        boolean handled = ForgeCustomLeashInteractions.tryHandle(player, target, heldItem, ForgeLeashConfig.settings());
        if (!handled) {
            return;
        }

        // Cancelling here keeps other handlers and the default interaction from also acting on
        // this click.
        event.setCancellationResult(InteractionResult.CONSUME);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public void onLevelTick(TickEvent.LevelTickEvent event) {
        // Runs once per level per tick, in the END phase and only for server levels.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }

        // The list is rebuilt on every tick, but it is only sent on sync ticks.
        List<ForgeCustomLeashNetworking.CustomLeashEntry> entries = new ArrayList<>();

        for (Entity entity : level.m_8583_()) {
            if (!ForgeCustomLeashData.isSupportedTarget(entity) || !ForgeCustomLeashData.isLeashed(entity)) {
                continue;
            }

            ForgeCustomLeashData.HolderResolution resolution = ForgeCustomLeashData.resolve(level, entity);
            // A holder that can no longer be resolved ends the leash right away.
            if (resolution.holderType() == ForgeCustomLeashData.CustomHolderType.NONE) {
                ForgeCustomLeashData.clear(entity, true);
                continue;
            }

            if (resolution.holderType() == ForgeCustomLeashData.CustomHolderType.ENTITY) {
                // The break check runs before tick, so a leash that should break is cleared
                // instead of pulling the entity.
                if (ForgeCustomLeashController.shouldBreak(entity, ForgeCustomLeashController.getAnchor(resolution.entityHolder()))) {
                    ForgeCustomLeashData.clear(entity, true);
                    continue;
                }

                ForgeCustomLeashController.tick(entity, ForgeCustomLeashController.getAnchor(resolution.entityHolder()));
                // Entity holders are sent by entity id with a null fence position.
                entries.add(new ForgeCustomLeashNetworking.CustomLeashEntry(entity.m_19879_(), resolution.holderType(), resolution.entityHolder().m_19879_(), null));
                continue;
            }

            BlockPos fencePos = resolution.fencePos();
            // Any holder type other than NONE or ENTITY reaches this point. A missing fence
            // position is treated the same as a broken leash.
            if (fencePos == null || ForgeCustomLeashController.shouldBreak(entity, ForgeCustomLeashController.getFenceAnchor(fencePos))) {
                ForgeCustomLeashData.clear(entity, true);
                continue;
            }

            ForgeCustomLeashController.tick(entity, ForgeCustomLeashController.getFenceAnchor(fencePos));
            // Fence entries carry 0 as the holder id plus the position.
            entries.add(new ForgeCustomLeashNetworking.CustomLeashEntry(entity.m_19879_(), resolution.holderType(), 0, fencePos));
        }

        // Sync to clients every 10 ticks.
        if (level.m_46467_() % 10L != 0L) {
            return;
        }

        // Each player receives the level's full list, which replaces that client's whole map.
        for (ServerPlayer player : level.m_6907_()) {
            ForgeCustomLeashNetworking.sync(player, entries);
        }
    }

}
