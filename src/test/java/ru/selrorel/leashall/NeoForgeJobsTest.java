/*
 * Drives each server-side leash job through the NeoForge events LeashAll listens to, then reads
 * the leash holders, the lead counts and the leads dropped in the level. world.click and
 * world.clickBlock return the event they raised. A canceled event means the mod handled the click,
 * and one left uncanceled means vanilla goes on. Every test starts a fresh dedicated-server world
 * with the default config and one holder player at (0.5, 0.5). Distances in the tick tests are
 * measured from that player.
 */
package ru.selrorel.leashall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.selrorel.leashall.custom.NeoForgeCustomLeashData;
import ru.selrorel.leashall.custom.NeoForgeCustomLeashData.CustomHolderType;

/**
 * The NeoForge jobs N1-N10, each through the events LeashAll's handlers receive.
 */
class NeoForgeJobsTest {
    private NeoForgeWorld world;
    private ServerPlayer player;

    @BeforeEach
    void start() throws IOException {
        // A dedicated server registers the server handlers only, which is all these jobs need.
        world = NeoForgeWorld.start(Dist.DEDICATED_SERVER, NeoForgeWorld.DEFAULT_CONFIG);
        player = world.player("Holder", 0.5, 0.5);
    }

    @Test
    void leadLeashesMobOnceAndOnlyForItsHolder() {
        Mob cow = world.spawn(EntityTypes.COW, 2.5, 0.5);
        ItemStack leads = NeoForgeWorld.leads(3);
        // A stack of 3 drops to 2 after the first leash: one lead per new leash.
        PlayerInteractEvent.EntityInteract event = world.click(player, cow, leads);
        assertSame(player, cow.getLeashHolder());
        assertEquals(2, leads.getCount());
        assertTrue(event.isCanceled());
        // On the server the handled click reports CONSUME.
        assertEquals(InteractionResult.CONSUME, event.getCancellationResult());

        // Already held by this player: handled, no lead used.
        assertTrue(world.click(player, cow, leads).isCanceled());
        assertEquals(2, leads.getCount());

        // Held by another player: refused and left to vanilla.
        ServerPlayer other = world.player("Other", 1.5, 1.5);
        ItemStack otherLeads = NeoForgeWorld.leads(1);
        // Not canceled: LeashAll refuses a mob held by someone else, the cow keeps its holder and
        // the other player keeps his lead.
        assertFalse(world.click(other, cow, otherLeads).isCanceled());
        assertSame(player, cow.getLeashHolder());
        assertEquals(1, otherLeads.getCount());

        // Creative uses no lead.
        player.getAbilities().instabuild = true;
        Mob second = world.spawn(EntityTypes.COW, 3.5, 0.5);
        world.click(player, second, leads);
        assertSame(player, second.getLeashHolder());
        assertEquals(2, leads.getCount());
    }

    @Test
    void emptyHandDetachesDroppingLeadUnlessCreative() {
        Mob cow = world.spawn(EntityTypes.COW, 2.5, 0.5);
        cow.setLeashedTo(player, true);
        // An empty-handed click by the holder detaches the cow.
        assertTrue(world.click(player, cow, ItemStack.EMPTY).isCanceled());
        assertNull(cow.getLeashHolder());
        // The survival detach drops one lead into the level.
        assertEquals(1, world.droppedLeads());

        player.getAbilities().instabuild = true;
        cow.setLeashedTo(player, true);
        world.click(player, cow, ItemStack.EMPTY);
        assertNull(cow.getLeashHolder());
        // The count stays at 1 after the creative detach, so no lead was dropped for it.
        assertEquals(1, world.droppedLeads());
    }

    @Test
    void takesMobFromKnotOrMobHolderWithoutLead() {
        BlockPos fence = world.fence(4, 0);
        LeashFenceKnotEntity knot = LeashFenceKnotEntity.getOrCreateKnot(world.level, fence);
        Mob cow = world.spawn(EntityTypes.COW, 2.5, 0.5);
        cow.setLeashedTo(knot, true);
        // An empty hand is enough to take a mob off a fence knot.
        world.click(player, cow, ItemStack.EMPTY);
        assertSame(player, cow.getLeashHolder());

        Mob holderMob = world.spawn(EntityTypes.COW, 3.5, 2.5);
        Mob pig = world.spawn(EntityTypes.COW, 3.5, 3.5);
        pig.setLeashedTo(holderMob, true);
        ItemStack leads = NeoForgeWorld.leads(1);
        // Taking a mob from another mob holder uses no lead even with one in hand, so the count
        // stays at 1.
        world.click(player, pig, leads);
        assertSame(player, pig.getLeashHolder());
        assertEquals(1, leads.getCount());
    }

    @Test
    void sneakClickMovesAllLeashesOntoMob() {
        Mob first = world.spawn(EntityTypes.COW, 2.5, 0.5);
        Mob second = world.spawn(EntityTypes.COW, 3.5, 0.5);
        Mob target = world.spawn(EntityTypes.COW, 4.5, 0.5);
        first.setLeashedTo(player, true);
        second.setLeashedTo(player, true);
        player.setShiftKeyDown(true);
        // With sneak held, the click moves every leash the player holds onto the target mob; the
        // target itself stays unleashed.
        assertTrue(world.click(player, target, ItemStack.EMPTY).isCanceled());
        assertSame(target, first.getLeashHolder());
        assertSame(target, second.getLeashHolder());
        assertNull(target.getLeashHolder());
    }

    @Test
    void fenceClickTiesHeldMobsAndCustomTargets() {
        BlockPos fence = world.fence(3, 3);
        // With nothing leashed to the player, the fence click is left uncanceled and no knot is
        // made.
        assertFalse(world.clickBlock(player, fence, ItemStack.EMPTY).isCanceled(), "nothing held: vanilla goes on");
        assertNull(NeoForgeCustomLeashData.findKnot(world.level, fence));

        Mob cow = world.spawn(EntityTypes.COW, 2.5, 0.5);
        Boat boat = world.spawn(EntityTypes.OAK_BOAT, 1.5, 2.5);
        cow.setLeashedTo(player, true);
        NeoForgeCustomLeashData.leashToEntity(boat, player);
        // One click ties both kinds of leash to the same fence: the vanilla cow to the new knot
        // and the custom boat to the fence position.
        PlayerInteractEvent.RightClickBlock event = world.clickBlock(player, fence, NeoForgeWorld.leads(1));
        assertTrue(event.isCanceled());
        LeashFenceKnotEntity knot = NeoForgeCustomLeashData.findKnot(world.level, fence);
        assertSame(knot, cow.getLeashHolder());
        assertTrue(NeoForgeCustomLeashData.isHeldByFence(boat, fence));
    }

    @Test
    void knotClickGivesBackLeashesAndFreesTiedPlayer() {
        BlockPos fence = world.fence(3, 3);
        LeashFenceKnotEntity knot = LeashFenceKnotEntity.getOrCreateKnot(world.level, fence);
        Mob cow = world.spawn(EntityTypes.COW, 2.5, 0.5);
        cow.setLeashedTo(knot, true);
        // Clicking the knot hands its leashes back to the player; a knot with nothing left on it
        // is removed.
        assertTrue(world.click(player, knot, ItemStack.EMPTY).isCanceled());
        assertSame(player, cow.getLeashHolder());
        assertFalse(knot.isAlive(), "an empty knot goes");

        ServerPlayer tied = world.player("Tied", 2.5, 2.5);
        // leashToFence returns true once the player is tied; a player can be a custom leash
        // target.
        assertTrue(NeoForgeCustomLeashData.leashToFence(tied, world.level, fence));
        LeashFenceKnotEntity newKnot = NeoForgeCustomLeashData.findKnot(world.level, fence);
        // The tied player frees himself by clicking his own knot, which then goes too.
        assertTrue(world.click(tied, newKnot, ItemStack.EMPTY).isCanceled());
        assertFalse(NeoForgeCustomLeashData.isLeashed(tied));
        assertFalse(newKnot.isAlive());
        // Only this release dropped a lead; handing the cow back to the player in the first half
        // dropped none.
        assertEquals(1, world.droppedLeads());
    }

    @Test
    void customTargetsLeashDetachTakeBackAndTransfer() {
        Boat boat = world.spawn(EntityTypes.OAK_BOAT, 2.5, 0.5);
        ItemStack leads = NeoForgeWorld.leads(2);
        // A custom target is leashed by a plain lead click, using one of the two leads.
        assertTrue(world.click(player, boat, leads).isCanceled());
        assertTrue(NeoForgeCustomLeashData.isHeldByEntity(boat, player));
        assertEquals(1, leads.getCount());

        // The empty-handed detach drops the lead back into the level.
        world.click(player, boat, ItemStack.EMPTY);
        assertFalse(NeoForgeCustomLeashData.isLeashed(boat));
        assertEquals(1, world.droppedLeads());

        BlockPos fence = world.fence(4, 4);
        // Tied straight through the data, without a click or a lead.
        NeoForgeCustomLeashData.leashToFence(boat, world.level, fence);
        // Clicking a fence-held boat takes it back onto the player.
        world.click(player, boat, ItemStack.EMPTY);
        assertTrue(NeoForgeCustomLeashData.isHeldByEntity(boat, player), "taken back from the fence");

        // A minecart leashed through EntityInteractSpecific, then a sneak-click on another player
        // moves both leashes onto him.
        AbstractMinecart minecart = world.spawn(EntityTypes.MINECART, 1.5, 3.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, leads);
        // The minecart goes through EntityInteractSpecific, posted directly, so LeashAll's handler
        // for that event leashes it too, using the last lead.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player, InteractionHand.MAIN_HAND, minecart, Vec3.ZERO));
        assertTrue(NeoForgeCustomLeashData.isHeldByEntity(minecart, player));

        ServerPlayer target = world.player("Target", 3.5, 3.5);
        player.setShiftKeyDown(true);
        // The sneak transfer moves custom leashes as well, both onto the target player.
        assertTrue(world.click(player, target, ItemStack.EMPTY).isCanceled());
        assertTrue(NeoForgeCustomLeashData.isHeldByEntity(boat, target));
        assertTrue(NeoForgeCustomLeashData.isHeldByEntity(minecart, target));
    }

    @Test
    void levelTickPullsCustomTargetsAndBreaksLeashes() {
        // The boat starts 10 blocks from the holder along x.
        Boat boat = world.spawn(EntityTypes.OAK_BOAT, 10.5, 0.5);
        NeoForgeCustomLeashData.leashToEntity(boat, player);
        world.tick(1);
        // The holder is at x 0.5, so a pull toward him gives a negative x velocity.
        assertTrue(boat.getDeltaMovement().x < 0.0, "pulled toward the holder");

        // Past the break distance (18 for vehicles): the leash breaks and a lead drops.
        boat.setDeltaMovement(Vec3.ZERO);
        // At x 30.5 the boat is 30 blocks off along x alone, past the 18-block vehicle break
        // distance.
        boat.setPos(30.5, 80.0, 0.5);
        world.tick(1);
        assertFalse(NeoForgeCustomLeashData.isLeashed(boat));
        assertEquals(1, world.droppedLeads());

        // Holder gone.
        ServerPlayer other = world.player("Other", 2.5, 2.5);
        AbstractMinecart minecart = world.spawn(EntityTypes.MINECART, 3.5, 3.5);
        NeoForgeCustomLeashData.leashToEntity(minecart, other);
        // Discarding the holder leaves the minecart with a holder that is gone, so the next tick
        // clears the leash.
        other.discard();
        world.tick(1);
        assertFalse(NeoForgeCustomLeashData.isLeashed(minecart));

        // Fence broken.
        BlockPos fence = world.fence(5, 5);
        NeoForgeCustomLeashData.leashToFence(minecart, world.level, fence);
        // While the fence stands, a tick keeps the leash.
        world.tick(1);
        assertTrue(NeoForgeCustomLeashData.isLeashed(minecart));
        world.level.setBlockAndUpdate(fence, Blocks.AIR.defaultBlockState());
        world.tick(1);
        assertFalse(NeoForgeCustomLeashData.isLeashed(minecart));
        // Three in all: the distance break, the vanished holder and the broken fence each dropped
        // one lead.
        assertEquals(3, world.droppedLeads());
    }

    @Test
    void levelTickPullsProfiledMobsAndBreaksPastTheirDistance() {
        // A slime 10 blocks off along z, a bat 20 blocks off along x and a cow 30 blocks off along
        // z.
        Mob slime = world.spawn(EntityTypes.SLIME, 0.5, 10.5);
        slime.setLeashedTo(player, true);
        Mob bat = world.spawn(EntityTypes.BAT, 20.5, 0.5);
        bat.setLeashedTo(player, true);
        Mob cow = world.spawn(EntityTypes.COW, 0.5, 30.5);
        cow.setLeashedTo(player, true);
        world.tick(1);
        // The holder is at z 0.5, so the pull makes the slime's z velocity negative.
        assertTrue(slime.getDeltaMovement().z < 0.0, "slime pulled toward the holder");
        assertNull(bat.getLeashHolder(), "bat past 16 blocks breaks loose");
        assertSame(player, cow.getLeashHolder(), "unprofiled mobs are left to vanilla");
        // Only the bat's break dropped a lead; the cow is still held.
        assertEquals(1, world.droppedLeads());
    }

    @Test
    void serverConfigFileRefusesBlockedAndLimitsAndReloads() throws IOException {
        // The config blocks the cow by id and zombies by tag, adds one invalid entry, and allows
        // one leash per player.
        NeoForgeWorld.writeConfig("useEntityAllowList = false\nallowedEntities = []\n"
            + "blockedEntities = [\"minecraft:cow\", \"#minecraft:undead\", \"Not Valid!\"]\nmaxLeashesPerPlayer = 1\n");
        // The written file is loaded again, so the new lists and limit apply to the running world.
        NeoForgeWorld.host().loadConfigs(true);
        Mob cow = world.spawn(EntityTypes.COW, 2.5, 0.5);
        Mob zombie = world.spawn(EntityTypes.ZOMBIE, 3.5, 0.5);
        Mob slime = world.spawn(EntityTypes.SLIME, 4.5, 0.5);
        Mob bat = world.spawn(EntityTypes.BAT, 5.5, 0.5);
        world.click(player, cow, NeoForgeWorld.leads(1));
        world.click(player, zombie, NeoForgeWorld.leads(1));
        assertNull(cow.getLeashHolder(), "blocked by id");
        assertNull(zombie.getLeashHolder(), "blocked by tag");
        // The slime takes the only leash allowed; the bat's click is then refused by the limit.
        world.click(player, slime, NeoForgeWorld.leads(1));
        world.click(player, bat, NeoForgeWorld.leads(1));
        assertSame(player, slime.getLeashHolder());
        assertNull(bat.getLeashHolder(), "second leash past the limit of 1");

        // Now only bats are allowed and -1 lifts the limit, so the bat can join the slime.
        NeoForgeWorld.writeConfig("useEntityAllowList = true\nallowedEntities = [\"minecraft:bat\"]\nblockedEntities = []\nmaxLeashesPerPlayer = -1\n");
        NeoForgeWorld.host().loadConfigs(true);
        world.click(player, bat, NeoForgeWorld.leads(1));
        world.click(player, cow, NeoForgeWorld.leads(1));
        assertSame(player, bat.getLeashHolder());
        // The cow is refused because the allow list is on and names only the bat.
        assertNull(cow.getLeashHolder(), "not on the allow list");
    }
}
