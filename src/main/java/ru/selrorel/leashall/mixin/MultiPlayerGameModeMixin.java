/*
 * Takes over client entity interactions when LeashAllFabricClientInteractions decides the held
 * item and target belong to this mod. Both the interact and interactAt hooks check that, send one
 * ServerboundInteractPacket themselves, and return the consume result, which cancels the rest of
 * the vanilla method. The four remembered fields record the game time, target ID, hand and sneak
 * state of the last packet sent. Repeated calls that match on all four within one game tick send
 * nothing more.
 */
package ru.selrorel.leashall.mixin;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.selrorel.leashall.FabricEntityCompat;
import ru.selrorel.leashall.LeashAllFabricClientInteractions;

@Mixin(MultiPlayerGameMode.class)
public abstract class MultiPlayerGameModeMixin {

    @Shadow @Final private ClientPacketListener connection;

    /**
     * Starting at the minimum long and int values means the first interaction does not match a
     * remembered send.
     */
    @Unique
    private long leashall$lastSentGameTime = Long.MIN_VALUE;

    @Unique
    private int leashall$lastSentTargetId = Integer.MIN_VALUE;

    /**
     * Null until the first send, so the first hand compared never matches.
     */
    @Unique
    private InteractionHand leashall$lastSentHand;

    @Unique
    private boolean leashall$lastSentShift;

    /**
     * Cancelling at HEAD skips the remaining vanilla interact code for intercepted interactions.
     */
    @Inject(method = "interact", at = @At("HEAD"), cancellable = true)
    private void leashall$interact(
        Player player,
        Entity target,
        EntityHitResult hitResult,
        InteractionHand hand,
        CallbackInfoReturnable<InteractionResult> cir
    ) {
        // Only the local player is handled; any other Player falls through to vanilla.
        if (!(player instanceof LocalPlayer localPlayer)) {
            return;
        }

        ItemStack heldItem = localPlayer.getItemInHand(hand);
        // Interactions the mod does not handle run the unmodified vanilla method.
        if (!LeashAllFabricClientInteractions.shouldIntercept(localPlayer, target, heldItem)) {
            return;
        }

        this.leashall$sendInteractionOnce(localPlayer, target, hand, hitResult);
        cir.setReturnValue(FabricEntityCompat.consumeResult());
    }

    /**
     * require = 0 lets the mixin load even if this injection finds no target.
     */
    @Inject(method = "interactAt", at = @At("HEAD"), cancellable = true, require = 0)
    private void leashall$interactAt(
        Player player,
        Entity target,
        EntityHitResult hitResult,
        InteractionHand hand,
        CallbackInfoReturnable<InteractionResult> cir
    ) {
        if (!(player instanceof LocalPlayer localPlayer)) {
            return;
        }

        ItemStack heldItem = localPlayer.getItemInHand(hand);
        if (!LeashAllFabricClientInteractions.shouldIntercept(localPlayer, target, heldItem)) {
            return;
        }

        this.leashall$sendInteractionOnce(localPlayer, target, hand, hitResult);
        cir.setReturnValue(FabricEntityCompat.consumeResult());
    }

    @Unique
    private void leashall$sendInteractionOnce(LocalPlayer player, Entity target, InteractionHand hand, EntityHitResult hitResult) {
        // The send is skipped only when game time, target ID, hand and sneak state all equal the
        // last send, so a new tick or a changed sneak state sends again.
        long gameTime = FabricEntityCompat.gameTime(player);
        boolean shiftDown = player.isShiftKeyDown();
        if (this.leashall$lastSentGameTime == gameTime
            && this.leashall$lastSentTargetId == target.getId()
            && this.leashall$lastSentHand == hand
            && this.leashall$lastSentShift == shiftDown) {
            return;
        }

        // Records this send before it happens, so a later call in the same tick is dropped.
        this.leashall$lastSentGameTime = gameTime;
        this.leashall$lastSentTargetId = target.getId();
        this.leashall$lastSentHand = hand;
        this.leashall$lastSentShift = shiftDown;

        // A missing hit result is sent as a packet with no location.
        if (hitResult == null) {
            this.connection.send(new ServerboundInteractPacket(target.getId(), hand, null, shiftDown));
            return;
        }

        // Otherwise the packet carries the exact point where the entity was hit.
        this.connection.send(new ServerboundInteractPacket(target.getId(), hand, hitResult.getLocation(), shiftDown));
    }

}
