/*
 * Sends the server's custom leash state to clients and keeps the client's copy. register adds a
 * play-to-client payload, sync sends one player a full snapshot list, and the client handler swaps
 * that list into ClientState, keyed by entity id. Each snapshot replaces the previous state as a
 * whole instead of patching it, and the state is emptied when no client level is loaded.
 */
package ru.selrorel.leashall.custom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class NeoForgeCustomLeashNetworking {
    /**
     * Passed to the payload registrar; both sides must register the same version.
     */
    private static final String PROTOCOL_VERSION = "1";

    private NeoForgeCustomLeashNetworking() {
    }

    public static void register(final RegisterPayloadHandlersEvent event) {
        event.registrar(PROTOCOL_VERSION)
            .playToClient(
                CustomLeashSnapshotPayload.TYPE,
                CustomLeashSnapshotPayload.STREAM_CODEC,
                NeoForgeCustomLeashNetworking::handleSnapshot
            );
    }

    public static void sync(final ServerPlayer player, final List<CustomLeashEntry> entries) {
        PacketDistributor.sendToPlayer(player, new CustomLeashSnapshotPayload(entries));
    }

    private static void handleSnapshot(final CustomLeashSnapshotPayload payload, final IPayloadContext context) {
        // enqueueWork moves the update off the network thread onto the client main thread.
        context.enqueueWork(() -> {
            final Minecraft minecraft = Minecraft.getInstance();
            // With no level loaded, the snapshot is dropped and the state is emptied.
            if (minecraft.level == null) {
                ClientState.clear();
                return;
            }
            ClientState.replace(payload.entries());
        });
    }

    /**
     * fencePos may be null; the codec writes a presence flag for it.
     */
    public record CustomLeashEntry(int entityId, NeoForgeCustomLeashData.CustomHolderType holderType, int holderEntityId, BlockPos fencePos) {
    }

    public record CustomLeashSnapshotPayload(List<CustomLeashEntry> entries) implements CustomPacketPayload {
        public static final Type<CustomLeashSnapshotPayload> TYPE = new Type<>(Identifier.tryParse("leashall:custom_leash_snapshot"));
        public static final StreamCodec<RegistryFriendlyByteBuf, CustomLeashSnapshotPayload> STREAM_CODEC = StreamCodec.of(
            CustomLeashSnapshotPayload::encode,
            CustomLeashSnapshotPayload::decode
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Wire order, which decode must read back the same way: a varint count, then per entry a
         * varint entity id, the enum, a varint holder id, a boolean flag and the BlockPos only
         * when the flag is true. Example: one entry with no fence writes 1, id, enum, holder id,
         * false.
         */
        private static void encode(final RegistryFriendlyByteBuf buffer, final CustomLeashSnapshotPayload payload) {
            buffer.writeVarInt(payload.entries.size());
            for (final CustomLeashEntry entry : payload.entries) {
                buffer.writeVarInt(entry.entityId());
                buffer.writeEnum(entry.holderType());
                buffer.writeVarInt(entry.holderEntityId());
                buffer.writeBoolean(entry.fencePos() != null);
                if (entry.fencePos() != null) {
                    buffer.writeBlockPos(entry.fencePos());
                }
            }
        }

        private static CustomLeashSnapshotPayload decode(final RegistryFriendlyByteBuf buffer) {
            final int size = buffer.readVarInt();
            final List<CustomLeashEntry> entries = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                final int entityId = buffer.readVarInt();
                final NeoForgeCustomLeashData.CustomHolderType holderType = buffer.readEnum(NeoForgeCustomLeashData.CustomHolderType.class);
                final int holderEntityId = buffer.readVarInt();
                final BlockPos fencePos = buffer.readBoolean() ? buffer.readBlockPos() : null;
                entries.add(new CustomLeashEntry(entityId, holderType, holderEntityId, fencePos));
            }
            return new CustomLeashSnapshotPayload(entries);
        }
    }

    public static final class ClientState {
        /**
         * Replaced as a whole rather than changed in place, so a map returned earlier by entries()
         * is not updated by later snapshots.
         */
        private static Map<Integer, CustomLeashEntry> entries = new HashMap<>();

        private ClientState() {
        }

        public static Map<Integer, CustomLeashEntry> entries() {
            return entries;
        }

        /**
         * Builds a fresh map and swaps it in; when an entity id appears twice, the later entry
         * wins.
         */
        private static void replace(final List<CustomLeashEntry> newEntries) {
            final Map<Integer, CustomLeashEntry> updated = new HashMap<>();
            for (final CustomLeashEntry entry : newEntries) {
                updated.put(entry.entityId(), entry);
            }
            entries = updated;
        }

        public static void clear() {
            entries = new HashMap<>();
        }
    }
}
