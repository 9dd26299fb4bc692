/*
 * Runs an end-to-end check of custom leashing on a started server when the system property
 * leashall.selftest is true, then stops the server whether the check passed or failed. With two
 * fake players, it leashes a boat with an f_42655_ stack, binds it to a fence, and takes it back
 * from the knot. It then leashes a minecart through the handler's event path, shift-transfers to
 * the second player, and finally leashes and detaches that player. Each step asserts on
 * ForgeCustomLeashData state. The first failed assertion throws IllegalStateException and skips
 * the remaining steps.
 */
package ru.selrorel.leashall.custom;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import ru.selrorel.leashall.LeashAll;
import ru.selrorel.leashall.config.ForgeLeashConfig;

public final class ForgeCustomLeashSelfTest {
    /**
     * Read once when the class loads, so passing -Dleashall.selftest=true enables it. An absent
     * property or any other value leaves it off.
     */
    private static final boolean ENABLED = Boolean.getBoolean("leashall.selftest");

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        if (!ENABLED) {
            return;
        }

        ServerLevel level = event.getServer().m_129783_();
        try {
            run(level);
            LeashAll.LOGGER.info("LeashAll self-test passed.");
        } catch (RuntimeException exception) {
            LeashAll.LOGGER.error("LeashAll self-test failed.", exception);
            // The failure is rethrown after logging. The finally block still schedules the stop.
            throw exception;
        } finally {
            // The self-test run always shuts the server down afterwards.
            event.getServer().execute(() -> event.getServer().m_7570_(false));
        }
    }

    private void run(ServerLevel level) {
        // Fixed, distinct UUIDs give the two players separate identities, which isHeldByPlayer
        // compares.
        FakePlayer holder = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000101"), "Holder"));
        FakePlayer targetPlayer = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000102"), "Target"));
        // Every test object sits at y 80 within a few blocks of the others. For example, the
        // holder is at x 0.5, z 0.5 and the fence at 4, 4.
        holder.m_8999_(level, 0.5D, 80.0D, 0.5D, 0.0F, 0.0F);
        targetPlayer.m_8999_(level, 2.5D, 80.0D, 0.5D, 0.0F, 0.0F);

        Boat boat = new Boat(level, 1.5D, 80.0D, 1.5D);
        level.m_7967_(boat);
        // Each call gets a fresh stack, so an item used up in one step does not affect later
        // steps.
        assertTrue(ForgeCustomLeashInteractions.tryHandle(holder, boat, new ItemStack(Items.f_42655_), ForgeLeashConfig.settings()),
            "Boat should leash to holder.");
        assertTrue(isHeldByPlayer(holder, boat), "Boat should be held by holder.");

        BlockPos fencePos = new BlockPos(4, 80, 4);
        // The fence block is placed first, and the knot is looked up after binding.
        level.m_46597_(fencePos, Blocks.f_50132_.m_49966_());
        assertTrue(ForgeCustomLeashInteractions.bindPlayerLeashesToFence(holder, level, fencePos) > 0,
            "Boat should bind to fence.");
        assertTrue(ForgeCustomLeashData.getHolderType(boat) == ForgeCustomLeashData.CustomHolderType.FENCE, "Boat should be fence-leashed.");

        LeashFenceKnotEntity knot = ForgeCustomLeashData.findKnot(level, fencePos);
        assertTrue(knot != null, "Fence knot should exist.");
        // With an empty hand, the knot variant hands the boat back. Since the boat is the knot's
        // only leash, the knot is then removed.
        assertTrue(ForgeCustomLeashInteractions.tryHandle(holder, knot, ItemStack.f_41583_), "Boat should be taken back from fence.");
        assertTrue(isHeldByPlayer(holder, boat), "Boat should return to holder from knot.");

        AbstractMinecart minecart = AbstractMinecart.m_38119_(level, 1.5D, 80.0D, 3.5D, AbstractMinecart.Type.RIDEABLE);
        level.m_7967_(minecart);
        // The handler is called directly rather than through an event bus. The item goes into the
        // main hand because the event reads the held stack from the player.
        ForgeCustomLeashHandler handler = new ForgeCustomLeashHandler();
        holder.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42655_));
        handler.onEntityInteractSpecific(new PlayerInteractEvent.EntityInteractSpecific(
            holder,
            InteractionHand.MAIN_HAND,
            minecart,
            Vec3.f_82478_
        ));
        // The holder's level is a ServerLevel, so the handler goes through tryHandle instead of
        // only cancelling.
        assertTrue(isHeldByPlayer(holder, minecart), "Minecart should leash to holder through EntityInteractSpecific.");

        // Sneaking is on only around this call. With an empty hand, every custom leash the holder
        // has, the boat included, moves to the target, but only the minecart is checked.
        holder.m_20260_(true);
        assertTrue(ForgeCustomLeashInteractions.tryHandle(holder, targetPlayer, ItemStack.f_41583_, ForgeLeashConfig.settings()),
            "Shift-transfer to target player should succeed.");
        holder.m_20260_(false);
        assertTrue(isHeldByPlayer(targetPlayer, minecart), "Minecart should transfer to target player.");

        // The holder no longer sneaks and the target player is not leashed, so this takes the
        // fresh-leash branch.
        assertTrue(ForgeCustomLeashInteractions.tryHandle(holder, targetPlayer, new ItemStack(Items.f_42655_), ForgeLeashConfig.settings()),
            "Player should leash to holder.");
        assertTrue(isHeldByPlayer(holder, targetPlayer), "Target player should be held by holder.");

        // An empty hand on a target this player holds takes the detach branch.
        assertTrue(ForgeCustomLeashInteractions.tryHandle(holder, targetPlayer, ItemStack.f_41583_, ForgeLeashConfig.settings()),
            "Player should detach from holder.");
        assertTrue(!ForgeCustomLeashData.isLeashed(targetPlayer), "Target player should no longer be leashed.");
    }

    private static boolean isHeldByPlayer(Player holder, Entity target) {
        // Compares the holder UUID stored on the target, not an entity reference.
        return ForgeCustomLeashData.getHolderType(target) == ForgeCustomLeashData.CustomHolderType.ENTITY
            && holder.m_20148_().equals(ForgeCustomLeashData.getHolderUuid(target));
    }

    private static void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
