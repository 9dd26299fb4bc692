/*
 * Runs a one-time in-game check of leashing one player to another when the JVM is started with the
 * system property leashall.selftest set to true. The first overworld level that calls tryRun makes
 * two fresh server players two blocks apart. It leashes one to the other through
 * LeashAllFabricInteractions with a lead, then detaches with an empty hand, asserting the stored
 * state after each step. Pass or fail, the server is halted afterwards, and a failure is logged
 * and rethrown.
 */
package ru.selrorel.leashall;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class FabricCustomLeashSelfTest {
    private static final boolean ENABLED = Boolean.getBoolean("leashall.selftest");
    private static boolean executed;

    private FabricCustomLeashSelfTest() {
    }

    public static boolean tryRun(ServerLevel level) {
        if (!ENABLED || executed || level != level.getServer().overworld()) {
            return false;
        }
        // Set before running, so a failing test is not retried on later calls.
        executed = true;

        MinecraftServer server = level.getServer();
        try {
            run(server, level);
            LeashAllFabric.LOGGER.info("LeashAll Fabric self-test passed.");
            return true;
        } catch (RuntimeException exception) {
            LeashAllFabric.LOGGER.error("LeashAll Fabric self-test failed.", exception);
            throw exception;
        } finally {
            // Halting in finally ends the server both after success and after a thrown failure.
            server.halt(false);
        }
    }

    private static void run(MinecraftServer server, ServerLevel level) {
        ServerPlayer holder = new ServerPlayer(server, level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000201"), "Holder"), ClientInformation.createDefault());
        ServerPlayer targetPlayer = new ServerPlayer(server, level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000202"), "Target"), ClientInformation.createDefault());

        holder.setPos(0.5D, 80.0D, 0.5D);
        targetPlayer.setPos(2.5D, 80.0D, 0.5D);

        assertTrue(LeashAllFabricInteractions.tryHandle(holder, targetPlayer, new ItemStack(Items.LEAD)), "Player should leash to holder.");
        assertTrue(FabricCustomLeashData.isHeldByEntity(targetPlayer, holder), "Target player should be held by holder.");

        assertTrue(LeashAllFabricInteractions.tryHandle(holder, targetPlayer, ItemStack.EMPTY), "Player should detach from holder.");
        assertTrue(!FabricCustomLeashData.isLeashed(targetPlayer), "Target player should no longer be leashed.");
    }

    /**
     * A failed check throws IllegalStateException, which the RuntimeException handler in tryRun
     * logs and rethrows.
     */
    private static void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
