// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.network.protocol;

import net.minecraft.server.level.ServerLevel;

public final class PacketUtils {
    private PacketUtils() {
    }

    /**
     * Off the server thread the packet is handed to the server's queue and handling stops here.
     */
    public static <T> void ensureRunningOnSameThread(Packet<T> packet, T listener, ServerLevel level) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Packet " + packet + " handled off the server thread");
        }
    }
}
