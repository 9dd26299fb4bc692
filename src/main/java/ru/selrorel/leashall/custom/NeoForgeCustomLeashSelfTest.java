/*
 * Runs an opt-in end-to-end check of the leash interactions when the server starts, enabled by the
 * JVM system property leashall.selftest. It uses two fake players, a boat, a minecart and an oak
 * fence in the overworld. The boat is leashed, tied to the fence and taken back through the knot.
 * The minecart is leashed through the interact-event handler. The second player is leashed, tied
 * to the fence and frees itself. Each step checks its result through assertTrue, and the outcome
 * is logged. The server halts whether the test passes or fails.
 */
package ru.selrorel.leashall.custom;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import ru.selrorel.leashall.LeashAll;
import ru.selrorel.leashall.config.NeoForgeLeashConfig;

public final class NeoForgeCustomLeashSelfTest {
    /**
     * Read once when the class loads; Boolean.getBoolean is true only when the property equals
     * "true", ignoring case.
     */
    private static final boolean ENABLED = Boolean.getBoolean("leashall.selftest");

    @SubscribeEvent
    public void onServerStarted(final ServerStartedEvent event) {
        if (!ENABLED) {
            return;
        }

        final ServerLevel level = event.getServer().overworld();

        try {
            run(level);
            LeashAll.LOGGER.info("LeashAll NeoForge self-test passed.");
        } catch (final RuntimeException exception) {
            LeashAll.LOGGER.error("LeashAll NeoForge self-test failed.", exception);
            // The failure is logged and rethrown; the finally block still schedules the halt.
            throw exception;
        } finally {
            // Queued with execute so the halt runs as a later server task, not inside this event
            // handler.
            event.getServer().execute(() -> event.getServer().halt(false));
        }
    }

    private void run(final ServerLevel level) {
        // Fixed, distinct UUIDs return the same two fake players on each run.
        final FakePlayer holder = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000201"), "Holder"));
        final FakePlayer targetPlayer = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000202"), "Target"));
        holder.teleportTo(0.5D, 80.0D, 0.5D);
        targetPlayer.teleportTo(2.5D, 80.0D, 0.5D);

        final Boat boat = EntityTypes.OAK_BOAT.create(level, EntitySpawnReason.COMMAND);
        assertTrue(boat != null, "Boat should create.");
        boat.setPos(1.5D, 80.0D, 1.5D);
        level.addFreshEntity(boat);

        // The boat is unleashed, so with a lead this reaches the final leashToEntity branch of
        // tryHandle.
        assertTrue(
            NeoForgeCustomLeashInteractions.tryHandle(holder, boat, new ItemStack(Items.LEAD), NeoForgeLeashConfig.settings()),
            "Boat should leash to holder."
        );
        assertTrue(isHeldByPlayer(holder, boat), "Boat should be held by holder.");

        final BlockPos fencePos = new BlockPos(4, 80, 4);
        level.setBlockAndUpdate(fencePos, Blocks.OAK_FENCE.defaultBlockState());
        assertTrue(NeoForgeCustomLeashData.leashToFence(boat, level, fencePos), "Boat should attach to fence.");
        assertTrue(NeoForgeCustomLeashData.getHolderType(boat) == NeoForgeCustomLeashData.CustomHolderType.FENCE, "Boat should be fence-leashed.");

        final LeashFenceKnotEntity knot = NeoForgeCustomLeashData.findKnot(level, fencePos);
        assertTrue(knot != null, "Fence knot should exist.");
        // The holder is not itself tied to the fence, so an empty hand takes the knot's leashes
        // and should return the boat.
        assertTrue(
            NeoForgeCustomLeashInteractions.tryHandle(holder, knot, ItemStack.EMPTY),
            "Boat should be taken back from fence."
        );
        assertTrue(isHeldByPlayer(holder, boat), "Boat should return to holder from knot.");

        final AbstractMinecart minecart = EntityTypes.MINECART.create(level, EntitySpawnReason.COMMAND);
        assertTrue(minecart != null, "Minecart should create.");
        minecart.setPos(1.5D, 80.0D, 3.5D);
        level.addFreshEntity(minecart);

        final NeoForgeCustomLeashHandler handler = new NeoForgeCustomLeashHandler();
        holder.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.LEAD));
        // Goes through the event handler rather than calling tryHandle directly.
        handler.onEntityInteractSpecific(new PlayerInteractEvent.EntityInteractSpecific(holder, InteractionHand.MAIN_HAND, minecart, Vec3.ZERO));
        assertTrue(isHeldByPlayer(holder, minecart), "Minecart should leash to holder through EntityInteractSpecific.");

        assertTrue(
            NeoForgeCustomLeashInteractions.tryHandle(holder, targetPlayer, new ItemStack(Items.LEAD), NeoForgeLeashConfig.settings()),
            "Player should leash to holder."
        );
        assertTrue(isHeldByPlayer(holder, targetPlayer), "Target player should be held by holder.");
        assertTrue(NeoForgeCustomLeashData.leashToFence(targetPlayer, level, fencePos), "Player should attach to fence.");
        // targetPlayer is tied to this knot and clicks it empty-handed, which hits the
        // self-release branch of the knot tryHandle.
        assertTrue(
            NeoForgeCustomLeashInteractions.tryHandle(targetPlayer, knot, ItemStack.EMPTY),
            "Target player should detach self from fence."
        );
        assertTrue(!NeoForgeCustomLeashData.isLeashed(targetPlayer), "Target player should no longer be leashed.");
    }

    /**
     * Checks only the custom leash data: holder type ENTITY and a matching holder UUID.
     */
    private static boolean isHeldByPlayer(final Player holder, final Entity target) {
        return NeoForgeCustomLeashData.getHolderType(target) == NeoForgeCustomLeashData.CustomHolderType.ENTITY
            && holder.getUUID().equals(NeoForgeCustomLeashData.getHolderUuid(target));
    }

    /**
     * IllegalStateException is a RuntimeException, so onServerStarted catches it and logs it.
     */
    private static void assertTrue(final boolean condition, final String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
