/*
 * Runs server-side leash behaviour on a FabricWorld: interact packets on mobs, boats, minecarts
 * and players, fence and knot clicks, sneak transfers, and ticks that pull, break or clear
 * leashes. Many tests call world.tick(2) between clicks because a repeated click inside the
 * duplicate window is skipped, as the last tests show. droppedLeads counts every lead dropped in
 * the world so far, so later asserts include earlier drops. world.joined gives a player a
 * connection, while world.player creates one that never joined.
 */
package ru.selrorel.leashall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.fabric.OnFabric;

/**
 * The Fabric jobs F0-F9 through the mixin-applied game classes: interact packets, fence clicks
 * and server ticks.
 */
@ExtendWith(OnFabric.class)
class FabricJobsTest {
    private FabricWorld world;
    private ServerPlayer player;

    /**
     * The player joined here is the holder or clicker in each test.
     */
    void setUp() {
        world = FabricWorld.create();
        player = world.joined("Holder", 0.5, 0.5);
    }

    @Test
    void mixinsGivePlayersBoatsAndMinecartsSyncedLeashData() {
        Boat boat = world.spawn(EntityTypes.OAK_BOAT, 2.5, 0.5);
        // Boats, minecarts and players carry the custom leash data; a cow does not and keeps the
        // vanilla leash.
        assertInstanceOf(CustomLeashEntityAccess.class, boat);
        assertInstanceOf(CustomLeashEntityAccess.class, world.spawn(EntityTypes.MINECART, 3.5, 0.5));
        assertInstanceOf(CustomLeashEntityAccess.class, player);
        assertFalse(world.spawn(EntityTypes.COW, 4.5, 0.5) instanceof CustomLeashEntityAccess);
        BlockPos fence = world.fence(3, 3);
        assertTrue(FabricCustomLeashData.leashToFence(boat, world.level, fence));
        assertEquals(FabricCustomLeashData.CustomHolderType.FENCE, FabricCustomLeashData.getHolderType(boat));
        assertEquals(fence, FabricCustomLeashData.getFencePos(boat));
    }

    @Test
    void interactPacketIsClaimedSwungDedupedAndFollowUpSuppressed() {
        Mob cow = world.spawn(EntityTypes.COW, 2.5, 0.5);
        ItemStack leads = TestWorld.leads(3);
        // Three clicks in one tick: the lead leashes the cow and uses one lead (3 to 2), the
        // empty-hand repeat is skipped as a duplicate so the cow stays held, and the stick click
        // is a suppressed vanilla follow-up.
        String log = FabricWorld.log(() -> {
            world.interact(player, cow, leads);
            world.interact(player, cow, ItemStack.EMPTY);
            world.interact(player, cow, new ItemStack(Items.STICK));
        });
        assertSame(player, cow.getLeashHolder(), "the empty-hand repeat in the same tick was a duplicate");
        assertEquals(2, leads.getCount());
        assertTrue(player.swinging);
        assertTrue(log.contains("[Fabric Lead] packet player=Holder"), log);
        assertTrue(log.contains("custom handler consumed interaction"), log);
        assertTrue(log.contains("skipped duplicate custom interaction"), log);
        assertTrue(log.contains("suppressed follow-up vanilla interact"), log);

        // Two ticks later the empty-hand click is no longer a duplicate, so it detaches the cow
        // and drops one lead.
        world.tick(2);
        world.interact(player, cow, ItemStack.EMPTY);
        assertNull(cow.getLeashHolder());
        assertEquals(1, world.droppedLeads());

        // Held by another player: the handler refuses and vanilla goes on, its result logged.
        ServerPlayer other = world.joined("Other", 1.5, 1.5);
        // While another player holds the cow, the handler refuses and vanilla goes on; the cow
        // stays with Other.
        cow.setLeashedTo(other, true);
        world.tick(2);
        log = FabricWorld.log(() -> world.interact(player, cow, leads));
        assertSame(other, cow.getLeashHolder());
        assertTrue(log.contains("custom handler returned false"), log);
        assertTrue(log.contains("post-vanilla player=Holder"), log);
    }

    @Test
    void mobLeashLeadUseDetachAndTakeBack() {
        Mob cow = world.spawn(EntityTypes.COW, 2.5, 0.5);
        // In creative, leashing uses no lead and detaching drops none.
        player.getAbilities().instabuild = true;
        ItemStack leads = TestWorld.leads(1);
        world.interact(player, cow, leads);
        assertSame(player, cow.getLeashHolder());
        assertEquals(1, leads.getCount(), "creative uses no lead");
        world.tick(2);
        world.interact(player, cow, ItemStack.EMPTY);
        assertNull(cow.getLeashHolder());
        assertEquals(0, world.droppedLeads(), "creative detach drops nothing");

        player.getAbilities().instabuild = false;
        // Taking a mob back from a knot with an empty hand, or from another mob with a lead, uses
        // no lead: the count stays at 1.
        LeashFenceKnotEntity knot = LeashFenceKnotEntity.getOrCreateKnot(world.level, world.fence(3, 3));
        cow.setLeashedTo(knot, true);
        Mob holderMob = world.spawn(EntityTypes.COW, 3.5, 1.5);
        Mob calf = world.spawn(EntityTypes.COW, 1.5, 2.5);
        calf.setLeashedTo(holderMob, true);
        world.tick(2);
        world.interact(player, cow, ItemStack.EMPTY);
        world.interact(player, calf, leads);
        assertSame(player, cow.getLeashHolder());
        assertSame(player, calf.getLeashHolder());
        assertEquals(1, leads.getCount());
    }

    @Test
    void sneakClickMovesMobAndCustomLeashesOntoMobBeforeDetaching() {
        Mob held = world.spawn(EntityTypes.COW, 2.5, 0.5);
        Boat boat = world.spawn(EntityTypes.OAK_BOAT, 1.5, 2.5);
        Mob target = world.spawn(EntityTypes.COW, 3.5, 2.5);
        held.setLeashedTo(player, true);
        target.setLeashedTo(player, true);
        FabricCustomLeashData.leashToEntity(boat, player);
        // Sneak-clicking a held mob moves the player's other leashes, vanilla and custom, onto it;
        // the clicked mob itself stays on the player, since the transfer runs before any detach.
        player.setShiftKeyDown(true);
        world.interact(player, target, ItemStack.EMPTY);
        assertSame(target, held.getLeashHolder());
        assertTrue(FabricCustomLeashData.isHeldByEntity(boat, target));
        assertSame(player, target.getLeashHolder(), "transfer comes before detach");
    }

    @Test
    void fenceClickTiesHeldMobsAndCustomTargets() {
        BlockPos fence = world.fence(3, 3);
        // With nothing held and an empty hand, the fence click passes and creates no knot.
        assertEquals(InteractionResult.PASS, world.useOn(player, fence, ItemStack.EMPTY));
        assertNull(FabricCustomLeashData.findKnot(world.level, fence));

        Mob cow = world.spawn(EntityTypes.COW, 2.5, 0.5);
        Boat boat = world.spawn(EntityTypes.OAK_BOAT, 1.5, 2.5);
        ServerPlayer tied = world.joined("Tied", 2.5, 2.5);
        cow.setLeashedTo(player, true);
        FabricCustomLeashData.leashToEntity(boat, player);
        FabricCustomLeashData.leashToEntity(tied, player);
        // With a lead in hand, one fence click ties the cow, the boat and the Tied player to the
        // same new knot.
        assertEquals(InteractionResult.SUCCESS, world.useOn(player, fence, TestWorld.leads(1)));
        assertSame(FabricCustomLeashData.findKnot(world.level, fence), cow.getLeashHolder());
        assertTrue(FabricCustomLeashData.isHeldByFence(boat, fence));
        assertTrue(FabricCustomLeashData.isHeldByFence(tied, fence));
    }

    @Test
    void knotClickGivesBackLeashesAndFreesTiedPlayer() {
        BlockPos fence = world.fence(3, 3);
        LeashFenceKnotEntity knot = LeashFenceKnotEntity.getOrCreateKnot(world.level, fence);
        Mob cow = world.spawn(EntityTypes.COW, 2.5, 0.5);
        Boat boat = world.spawn(EntityTypes.OAK_BOAT, 1.5, 2.5);
        cow.setLeashedTo(knot, true);
        FabricCustomLeashData.leashToFence(boat, world.level, fence);
        // The holder's empty-hand knot click takes back the cow and the boat with no drop, and the
        // emptied knot is removed.
        world.interact(player, knot, ItemStack.EMPTY);
        assertSame(player, cow.getLeashHolder());
        assertTrue(FabricCustomLeashData.isHeldByEntity(boat, player));
        assertFalse(knot.isAlive());

        ServerPlayer tied = world.joined("Tied", 2.5, 2.5);
        FabricCustomLeashData.leashToFence(tied, world.level, fence);
        LeashFenceKnotEntity newKnot = FabricCustomLeashData.findKnot(world.level, fence);
        // A tied player clicking its own knot frees itself; that leash drops the one lead counted
        // here.
        world.interact(tied, newKnot, ItemStack.EMPTY);
        assertFalse(FabricCustomLeashData.isLeashed(tied));
        assertFalse(newKnot.isAlive());
        assertEquals(1, world.droppedLeads());
    }

    @Test
    void customTargetsLeashDetachAndTakeBackByPacket() {
        Boat boat = world.spawn(EntityTypes.OAK_BOAT, 2.5, 0.5);
        ItemStack leads = TestWorld.leads(2);
        // Leashing the boat uses one lead (2 to 1); a second lead click on a boat already held
        // uses none.
        world.interact(player, boat, leads);
        assertTrue(FabricCustomLeashData.isHeldByEntity(boat, player));
        assertEquals(1, leads.getCount());
        world.tick(2);
        world.interact(player, boat, leads);
        assertEquals(1, leads.getCount(), "already held: no second lead");
        world.tick(2);
        world.interact(player, boat, ItemStack.EMPTY);
        assertFalse(FabricCustomLeashData.isLeashed(boat));
        assertEquals(1, world.droppedLeads());

        // An empty-hand click on a fence-tied boat takes it back onto the player rather than
        // freeing it.
        FabricCustomLeashData.leashToFence(boat, world.level, world.fence(4, 4));
        world.tick(2);
        world.interact(player, boat, ItemStack.EMPTY);
        assertTrue(FabricCustomLeashData.isHeldByEntity(boat, player), "taken back from the fence");

        ServerPlayer other = world.joined("Other", 1.5, 1.5);
        ServerPlayer target = world.joined("Target", 0.5, 3.5);
        FabricCustomLeashData.leashToEntity(target, other);
        // A player held by someone else is left alone even when clicked with leads.
        world.interact(player, target, leads);
        assertTrue(FabricCustomLeashData.isHeldByEntity(target, other), "another player's leash is not taken");
    }

    @Test
    void serverTickPullsBreaksAndClearsGoneHolders() {
        // Boat 10 blocks east, slime 10 south, bat 21 north of the holder at 0.5, 0.5. One tick
        // pulls the first two toward it (negative x and z) and breaks the bat's leash past 16
        // blocks.
        Boat boat = world.spawn(EntityTypes.OAK_BOAT, 10.5, 0.5);
        FabricCustomLeashData.leashToEntity(boat, player);
        Mob slime = world.spawn(EntityTypes.SLIME, 0.5, 10.5);
        slime.setLeashedTo(player, true);
        Mob bat = world.spawn(EntityTypes.BAT, 0.5, -20.5);
        bat.setLeashedTo(player, true);
        world.tick(1);
        assertTrue(boat.getDeltaMovement().x < 0.0, "boat pulled toward the holder");
        assertTrue(slime.getDeltaMovement().z < 0.0, "slime pulled toward the holder");
        assertNull(bat.getLeashHolder(), "bat past 16 blocks breaks loose");

        boat.setDeltaMovement(Vec3.ZERO);
        // At least 30 blocks off, the boat is past the vehicle break distance.
        boat.setPos(30.5, 80.0, 0.5);
        world.tick(1);
        assertFalse(FabricCustomLeashData.isLeashed(boat), "past the vehicle break distance");

        ServerPlayer other = world.joined("Other", 2.5, 2.5);
        AbstractMinecart minecart = world.spawn(EntityTypes.MINECART, 3.5, 3.5);
        FabricCustomLeashData.leashToEntity(minecart, other);
        other.discard();
        world.tick(1);
        assertFalse(FabricCustomLeashData.isLeashed(minecart), "holder gone");

        BlockPos fence = world.fence(5, 5);
        FabricCustomLeashData.leashToFence(minecart, world.level, fence);
        world.level.setBlockAndUpdate(fence, Blocks.AIR.defaultBlockState());
        world.tick(1);
        assertFalse(FabricCustomLeashData.isLeashed(minecart), "fence broken");
        // Four leads: the bat, the boat, the minecart whose holder was discarded, and the minecart
        // whose fence became air.
        assertEquals(4, world.droppedLeads());
    }

    @Test
    void joinedPlayerGetsItsOwnEntityDataWhenItsLeashChanges() {
        ServerPlayer target = world.joined("Target", 2.5, 0.5);
        ServerPlayer stranger = world.player("Stranger", 3.5, 0.5);
        world.interact(player, target, TestWorld.leads(1));
        FabricCustomLeashData.leashToEntity(stranger, player);
        // Target's own connection gets exactly one packet, its own entity data with the holder's
        // UUID as a string; leashing Stranger adds nothing there, and Stranger is leashed with no
        // connection.
        var sent = target.connection.sentPackets();
        assertEquals(1, sent.size());
        ClientboundSetEntityDataPacket packet = (ClientboundSetEntityDataPacket) sent.get(0);
        assertEquals(target.getId(), packet.id());
        assertTrue(packet.packedItems().stream().anyMatch(value -> value.value().equals(player.getUUID().toString())));
        assertTrue(FabricCustomLeashData.isHeldByEntity(stranger, player), "a player that never joined is leashed too");
    }

    @Test
    void duplicateWindowNeedsSameSneakButFollowUpDoesNot() {
        Mob cow = world.spawn(EntityTypes.COW, 2.5, 0.5);
        // After one tick a repeat still counts as a duplicate, but only with the same sneak state.
        // Follow-up suppression ignores sneaking, ends two ticks after the remembered click and
        // applies only to the same entity.
        LeashAllFabricInteractions.rememberCustomHandled(player, cow, InteractionHand.MAIN_HAND);
        world.tick(1);
        assertTrue(LeashAllFabricInteractions.shouldSkipDuplicateCustom(player, cow, InteractionHand.MAIN_HAND));
        player.setShiftKeyDown(true);
        assertFalse(LeashAllFabricInteractions.shouldSkipDuplicateCustom(player, cow, InteractionHand.MAIN_HAND));
        assertTrue(LeashAllFabricInteractions.shouldSuppressFollowUp(player, cow));
        world.tick(1);
        assertFalse(LeashAllFabricInteractions.shouldSuppressFollowUp(player, cow), "two ticks later");
        assertFalse(LeashAllFabricInteractions.shouldSuppressFollowUp(player, world.spawn(EntityTypes.COW, 3.5, 0.5)));
    }

    @Test
    void breakDistancesArePlayerSixteenAndVehicleEighteen() {
        // Target and boat start 15.9 and 17.9 blocks along z from the player at 0.5, just inside;
        // they are then moved to 16.1 and 18.1, just past. shouldBreak answers false for a cow
        // even 40 blocks away.
        ServerPlayer target = world.player("Target", 0.5, 16.4);
        Boat boat = world.spawn(EntityTypes.OAK_BOAT, 0.5, 18.4);
        assertFalse(FabricCustomLeashController.shouldBreak(target, player.position()));
        assertFalse(FabricCustomLeashController.shouldBreak(boat, player.position()));
        target.setPos(0.5, 80.0, 16.6);
        boat.setPos(0.5, 80.0, 18.6);
        assertTrue(FabricCustomLeashController.shouldBreak(target, player.position()));
        assertTrue(FabricCustomLeashController.shouldBreak(boat, player.position()));
        assertFalse(FabricCustomLeashController.shouldBreak(world.spawn(EntityTypes.COW, 0.5, 40.5), player.position()));
    }
}
