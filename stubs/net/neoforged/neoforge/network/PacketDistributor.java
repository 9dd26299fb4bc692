// Plain stand-in for NeoForge, written from LeashAll's calls; not NeoForge's code.
package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    /**
     * The payload goes through its codec, as on the wire, and the decoded copy reaches the client
     * handler, whose work runs at once as on the client's own thread.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.clientbound(payload.type());
        if (registration == null) {
            throw new IllegalStateException("Unregistered payload " + payload.type().id());
        }
        deliver(registration, payload);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(PayloadRegistrar.Registration<T> registration, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        registration.codec().encode(buffer, (T) payload);
        T decoded = registration.codec().decode(buffer);
        registration.handler().handle(decoded, task -> {
            task.run();
            return CompletableFuture.completedFuture(null);
        });
    }
}
