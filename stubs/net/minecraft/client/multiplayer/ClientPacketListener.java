// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;

public class ClientPacketListener {
    private final List<Packet<?>> sent = new ArrayList<>();

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    /**
     * What was sent since the last call; the server side reads them from here.
     */
    public List<Packet<?>> drainSent() {
        List<Packet<?>> packets = List.copyOf(sent);
        sent.clear();
        return packets;
    }
}
