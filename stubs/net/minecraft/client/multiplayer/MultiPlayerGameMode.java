// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /**
     * Plain vanilla: the click goes to the server and is tried locally.
     */
    public InteractionResult interact(Player player, Entity target, EntityHitResult hitResult, InteractionHand hand) {
        this.connection.send(new ServerboundInteractPacket(target.getId(), hand, null, player.isShiftKeyDown()));
        // Calls the target's interact directly; the game calls the player's interactOn, which also
        // tries the held item.
        return target.interact(player, hand);
    }

    public InteractionResult interactAt(Player player, Entity target, EntityHitResult hitResult, InteractionHand hand) {
        this.connection.send(new ServerboundInteractPacket(target.getId(), hand, hitResult.getLocation(), player.isShiftKeyDown()));
        return InteractionResult.PASS;
    }
}
