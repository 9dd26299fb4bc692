// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    private final MinecraftServer server;
    private final List<Packet<?>> sent = new ArrayList<>();

    /**
     * The player joins: its connection is this listener from now on.
     */
    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    public List<Packet<?>> sentPackets() {
        return List.copyOf(sent);
    }

    /**
     * Plain vanilla handling: the target, if it is in the level and inside the border, gets the
     * interaction.
     */
    public void handleInteract(ServerboundInteractPacket packet) {
        ServerLevel level = this.player.level();
        PacketUtils.ensureRunningOnSameThread(packet, this, level);
        Entity target = level.getEntity(packet.entityId());
        if (target == null || !level.getWorldBorder().isWithinBounds(target.blockPosition())) {
            return;
        }
        if (target.interact(this.player, packet.hand()) != net.minecraft.world.InteractionResult.PASS) {
            this.player.swing(packet.hand(), true);
        }
    }
}
