package ru.selrorel.leashall;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A stand-in server as the Fabric start builds it; used from tests run with OnFabric, so the
 * game's classes carry the mod's mixins.
 */
final class FabricWorld extends TestWorld {
    private FabricWorld(MinecraftServer server) {
        super(server);
    }

    /**
     * A new server with its overworld.
     */
    static FabricWorld create() {
        MinecraftServer server = new MinecraftServer();
        new ServerLevel(server);
        return new FabricWorld(server);
    }

    /**
     * A player that has joined, with a connection.
     */
    ServerPlayer joined(String name, double x, double z) {
        ServerPlayer player = player(name, x, z);
        new ServerGamePacketListenerImpl(server, player);
        return player;
    }

    /**
     * The interact packet of a right-click, handled by the player's connection.
     */
    void interact(ServerPlayer player, Entity target, ItemStack held) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        player.connection.handleInteract(new ServerboundInteractPacket(target.getId(), InteractionHand.MAIN_HAND, null, player.isShiftKeyDown()));
    }

    InteractionResult useOn(ServerPlayer player, BlockPos pos, ItemStack held) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        return player.gameMode.useItemOn(player, level, held, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), pos));
    }

    void tick(int times) {
        for (int i = 0; i < times; i++) {
            server.tickServer(() -> true);
        }
    }

    /**
     * What the mod logged while the action ran.
     */
    static String log(Runnable action) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }
}
