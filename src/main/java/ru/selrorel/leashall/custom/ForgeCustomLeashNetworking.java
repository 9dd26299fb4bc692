/*
 * Carries the server's per-level list of custom leashes to clients and holds the latest list on
 * the client. register adds one play-to-client packet type to the channel that sync sends on. Each
 * packet holds a whole list. On arrival, the client swaps its map, keyed by leashed entity id, for
 * a new one on the main thread. Any leash missing from a snapshot therefore disappears from the
 * client's view.
 */
package ru.selrorel.leashall.custom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ForgeCustomLeashNetworking {
    /**
     * Both sides accept only an exact match of this string, so a client and a server with
     * different values refuse each other.
     */
    private static final String PROTOCOL_VERSION = "1";
    private static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("leashall", "custom_leash"))
        .networkProtocolVersion(() -> PROTOCOL_VERSION)
        .clientAcceptedVersions(version -> PROTOCOL_VERSION.equals(version))
        .serverAcceptedVersions(version -> PROTOCOL_VERSION.equals(version))
        .simpleChannel();
    /**
     * Starts at 0 and is used up by register for each message type added.
     */
    private static int packetId;

    private ForgeCustomLeashNetworking() {
    }

    public static void register() {
        CHANNEL.messageBuilder(CustomLeashSnapshotPacket.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(CustomLeashSnapshotPacket::encode)
            .decoder(CustomLeashSnapshotPacket::decode)
            .consumerMainThread(CustomLeashSnapshotPacket::handle)
            .add();
    }

    public static void sync(ServerPlayer player, List<CustomLeashEntry> entries) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new CustomLeashSnapshotPacket(entries));
    }

    public record CustomLeashEntry(int entityId, ForgeCustomLeashData.CustomHolderType holderType, int holderEntityId, BlockPos fencePos) {
    }

    /**
     * entries() hands out the live map. Updates swap in a new map rather than editing the old one,
     * so a caller holding an earlier reference keeps seeing the old snapshot.
     */
    public static final class ClientState {
        private static Map<Integer, CustomLeashEntry> entries = new HashMap<>();

        private ClientState() {
        }

        public static Map<Integer, CustomLeashEntry> entries() {
            return entries;
        }

        /**
         * If one entity id appears twice in a snapshot, the later entry wins.
         */
        private static void replace(List<CustomLeashEntry> newEntries) {
            Map<Integer, CustomLeashEntry> updated = new HashMap<>();
            for (CustomLeashEntry entry : newEntries) {
                updated.put(entry.entityId(), entry);
            }

            entries = updated;
        }

        public static void clear() {
            entries = new HashMap<>();
        }
    }

    private record CustomLeashSnapshotPacket(List<CustomLeashEntry> entries) {
        /**
         * Writes the count, then for each entry the entity id, holder type, holder id, a presence
         * flag, and the position only when the flag is set. decode must read the fields in exactly
         * this order.
         */
        static void encode(CustomLeashSnapshotPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.entries.size());
            for (CustomLeashEntry entry : packet.entries) {
                buffer.m_130130_(entry.entityId());
                buffer.m_130068_(entry.holderType());
                buffer.m_130130_(entry.holderEntityId());
                buffer.writeBoolean(entry.fencePos() != null);
                if (entry.fencePos() != null) {
                    buffer.m_130064_(entry.fencePos());
                }
            }
        }

        static CustomLeashSnapshotPacket decode(FriendlyByteBuf buffer) {
            // The count read from the buffer also sets the list's starting capacity.
            int size = buffer.m_130242_();
            List<CustomLeashEntry> entries = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                int entityId = buffer.m_130242_();
                ForgeCustomLeashData.CustomHolderType holderType = buffer.m_130066_(ForgeCustomLeashData.CustomHolderType.class);
                int holderEntityId = buffer.m_130242_();
                // A false flag gives a null fencePos, which matches how entity-held entries are
                // built.
                BlockPos fencePos = buffer.readBoolean() ? buffer.m_130135_() : null;
                entries.add(new CustomLeashEntry(entityId, holderType, holderEntityId, fencePos));
            }

            return new CustomLeashSnapshotPacket(entries);
        }

        static void handle(CustomLeashSnapshotPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                // When m_91087_().f_91073_ is null, the snapshot is thrown away and the map is
                // emptied instead of filled.
                if (Minecraft.m_91087_().f_91073_ == null) {
                    ClientState.clear();
                    return;
                }

                ClientState.replace(packet.entries);
            });
            // The packet is marked handled right away, and the queued work runs later on the main
            // thread.
            context.setPacketHandled(true);
        }
    }
}
