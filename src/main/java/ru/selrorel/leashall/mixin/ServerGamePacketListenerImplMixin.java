/*
 * Intercepts entity-interaction packets on the server before vanilla handles them, giving the
 * mod's lead logic first chance at mobs, entities it can leash itself, and fence knots. When the
 * custom handler consumes an interaction, the hand is swung and vanilla is cancelled. Otherwise
 * vanilla runs, and for tracked mob interactions a second hook at method return logs the resulting
 * leash state. The two hooks share the last target id, the hand and a flag, which the head hook
 * sets and the return hook clears.
 */
package ru.selrorel.leashall.mixin;

import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.selrorel.leashall.FabricCustomLeashData;
import ru.selrorel.leashall.FabricEntityCompat;
import ru.selrorel.leashall.LeashAllFabric;
import ru.selrorel.leashall.LeashAllFabricInteractions;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerImplMixin {
    @Shadow
    public ServerPlayer player;

    /**
     * Id and hand of the last interaction that reached the custom path; the return hook compares
     * them with the packet's target so it only reports on that same entity.
     */
    @Unique
    private int leashall$lastTargetId = -1;
    @Unique
    private InteractionHand leashall$lastHand;
    // Set when vanilla handling continues after our checks, so its outcome gets logged on return
    @Unique
    private boolean leashall$trackVanillaResult;

    @Inject(method = "handleInteract", at = @At("HEAD"), cancellable = true)
    private void leashall$handleInteract(ServerboundInteractPacket packet, CallbackInfo ci) {
        ServerLevel level = (ServerLevel) FabricEntityCompat.level(this.player);
        // Vanilla's handler begins with this same thread check; doing it here keeps the entity
        // lookups below on the server thread.
        PacketUtils.ensureRunningOnSameThread(packet, (ServerGamePacketListenerImpl) (Object) this, level);

        Entity target = level.getEntity(packet.entityId());
        if (target == null) {
            return;
        }

        if (!level.getWorldBorder().isWithinBounds(target.blockPosition())) {
            return;
        }

        // Cleared for every packet whose target exists and is inside the border, so a flag left
        // from an earlier packet does not make the return hook log this one.
        this.leashall$trackVanillaResult = false;
        this.leashall$tryLeash(target, packet.hand(), ci);
    }

    @Unique
    private void leashall$tryLeash(Entity target, InteractionHand hand, CallbackInfo ci) {
        // Any hand value other than the two hands, including null, leaves the packet to vanilla.
        if (hand != InteractionHand.MAIN_HAND && hand != InteractionHand.OFF_HAND) {
            return;
        }

        ItemStack item = this.player.getItemInHand(hand);
        if (target instanceof Mob || FabricCustomLeashData.isSupportedTarget(target)) {
            if (!LeashAllFabricInteractions.shouldHandle(this.player, target, item)) {
                // Even when the custom handler is not used, a mob interaction is cancelled if
                // shouldSuppressFollowUp says so; otherwise vanilla processes it untouched.
                if (target instanceof Mob && LeashAllFabricInteractions.shouldSuppressFollowUp(this.player, target)) {
                    LeashAllFabric.LOGGER.info("[Fabric Lead] suppressed follow-up vanilla interact player={} target={}", this.player.getName().getString(), target.getType() + "#" + target.getId());
                    ci.cancel();
                }
                return;
            }
            LeashAllFabric.LOGGER.info("[Fabric Lead] packet player={} hand={} target={} item={} count={}", this.player.getName().getString(), hand, target.getType() + "#" + target.getId(), item.getItem(), item.getCount());

            // Set before the duplicate check and the handler, so if the handler declines and
            // vanilla proceeds, the return hook logs vanilla's outcome for this target and hand.
            this.leashall$trackVanillaResult = true;
            this.leashall$lastTargetId = target.getId();
            this.leashall$lastHand = hand;

            // A custom interaction matching one remembered for this player, target and hand is
            // cancelled without running the handler again.
            if (LeashAllFabricInteractions.shouldSkipDuplicateCustom(this.player, target, hand)) {
                LeashAllFabric.LOGGER.info("[Fabric Lead] skipped duplicate custom interaction player={} hand={} target={}", this.player.getName().getString(), hand, target.getType() + "#" + target.getId());
                ci.cancel();
                return;
            }
            if (!LeashAllFabricInteractions.tryHandle(this.player, target, item)) {
                LeashAllFabric.LOGGER.info("[Fabric Lead] custom handler returned false player={} target={}", this.player.getName().getString(), target.getType() + "#" + target.getId());
                return;
            }
            // Recorded only after the handler consumed the interaction, followed by the visible
            // swing and the cancel.
            LeashAllFabricInteractions.rememberCustomHandled(this.player, target, hand);
            LeashAllFabric.LOGGER.info("[Fabric Lead] custom handler consumed interaction player={} target={}", this.player.getName().getString(), target.getType() + "#" + target.getId());
            this.player.swing(hand, true);
            ci.cancel();
            return;
        }

        // Fence knots take a shorter path with no tracking fields and no duplicate check; a
        // declined interaction falls through to vanilla.
        if (target instanceof LeashFenceKnotEntity knot) {
            if (!LeashAllFabricInteractions.shouldHandle(this.player, knot, item)) {
                return;
            }
            LeashAllFabric.LOGGER.info("[Fabric Lead] packet player={} hand={} target={} item={} count={}", this.player.getName().getString(), hand, knot.getType() + "#" + knot.getId(), item.getItem(), item.getCount());
            if (!LeashAllFabricInteractions.tryHandle(this.player, knot, item)) {
                LeashAllFabric.LOGGER.info("[Fabric Lead] custom handler returned false player={} target={}", this.player.getName().getString(), knot.getType() + "#" + knot.getId());
                return;
            }
            LeashAllFabric.LOGGER.info("[Fabric Lead] custom handler consumed interaction player={} target={}", this.player.getName().getString(), knot.getType() + "#" + knot.getId());
            this.player.swing(hand, true);
            ci.cancel();
        }
    }

    @Inject(method = "handleInteract", at = @At("RETURN"))
    private void leashall$logVanillaResult(ServerboundInteractPacket packet, CallbackInfo ci) {
        // Logs only when the head hook let vanilla run on a tracked interaction; clearing the flag
        // first means each tracked packet gives at most one log line.
        if (!this.leashall$trackVanillaResult || this.leashall$lastHand == null) {
            return;
        }
        this.leashall$trackVanillaResult = false;
        Entity target = ((ServerLevel) FabricEntityCompat.level(this.player)).getEntity(packet.entityId());
        // The target is fetched again by packet id, and nothing is logged unless it is still a mob
        // with the id the head hook recorded.
        if (!(target instanceof Mob mob) || target.getId() != this.leashall$lastTargetId) {
            return;
        }
        ItemStack item = this.player.getItemInHand(this.leashall$lastHand);
        Entity holder = mob.getLeashHolder();
        LeashAllFabric.LOGGER.info("[Fabric Lead] post-vanilla player={} hand={} target={} holder={} leashed={} leadCount={}", this.player.getName().getString(), this.leashall$lastHand, mob.getType() + "#" + mob.getId(), holder == null ? "null" : holder.getType() + "#" + holder.getId(), mob.isLeashed(), item.getCount());
    }
}
