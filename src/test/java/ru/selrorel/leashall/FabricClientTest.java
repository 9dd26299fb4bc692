/*
 * Drives the client game mode and level renderer against entities copied from a FabricWorld server
 * world. The first test checks that a lead click on a mirrored cow returns CONSUME, sends one
 * interact packet per game tick and leaves the client cow unchanged, and that handing that packet
 * to the server player's connection leashes the server cow; a stick click goes to vanilla. The
 * second test holds boats, a minecart and players on the server, mirrors what the client should
 * see, renders one frame and checks each collected rope's end, slack and offset.
 */
package ru.selrorel.leashall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.fabric.OnFabric;

/**
 * F10 and F11 through the client mixins: the click take-over and the ropes of a frame.
 */
@ExtendWith(OnFabric.class)
class FabricClientTest {
    private Minecraft minecraft;
    private ClientLevel clientLevel;
    private LocalPlayer localPlayer;

    /**
     * Points the Minecraft singleton's level, renderer and player at one new ClientLevel and adds
     * the local player to it, so mirrored entities and the rendered frame share that level.
     */
    void setUp() {
        minecraft = Minecraft.getInstance();
        clientLevel = new ClientLevel();
        minecraft.level = clientLevel;
        minecraft.levelRenderer.setLevel(clientLevel);
        // A name-based UUID is the same on every run; the name matches the server player that
        // joins as "Local" in the first test.
        localPlayer = new LocalPlayer(clientLevel, new GameProfile(UUID.nameUUIDFromBytes("Local".getBytes()), "Local"));
        minecraft.player = localPlayer;
        clientLevel.addEntity(localPlayer);
    }

    /**
     * The client's copy of a server entity: same id and position, and its synced data applied.
     */
    private <T extends Entity> T mirror(EntityType<T> type, Entity serverEntity) {
        T copy = type.create(clientLevel, EntitySpawnReason.COMMAND);
        // The id is copied because the interact packet built on the client names its target by id,
        // and the first test hands that packet to the server unchanged.
        copy.setId(serverEntity.getId());
        copy.setPos(serverEntity.getX(), serverEntity.getY(), serverEntity.getZ());
        // Synced values carry the custom leash state the renderer reads; assignValues is only
        // called when there is a list to apply.
        List<SynchedEntityData.DataValue<?>> data = serverEntity.getEntityData().getNonDefaultValues();
        if (data != null) {
            copy.getEntityData().assignValues(data);
        }
        clientLevel.addEntity(copy);
        return copy;
    }

    @Test
    void leashClickIsSentOncePerTickAndReachesServerWhileOtherClicksGoToVanilla() {
        FabricWorld server = FabricWorld.create();
        ServerPlayer serverPlayer = server.joined("Local", 0.5, 0.5);
        Mob serverCow = server.spawn(EntityTypes.COW, 2.5, 0.5);
        Mob cow = mirror(EntityTypes.COW, serverCow);
        ClientPacketListener connection = new ClientPacketListener();
        MultiPlayerGameMode gameMode = new MultiPlayerGameMode(minecraft, connection);
        localPlayer.setItemInHand(InteractionHand.MAIN_HAND, TestWorld.leads(1));

        // interact and interactAt both fire for one click at the same game time. Both return
        // CONSUME, but together they send a single packet.
        assertEquals(InteractionResult.CONSUME, gameMode.interact(localPlayer, cow, new EntityHitResult(cow), InteractionHand.MAIN_HAND));
        assertEquals(InteractionResult.CONSUME, gameMode.interactAt(localPlayer, cow, new EntityHitResult(cow), InteractionHand.MAIN_HAND));
        List<Packet<?>> sent = connection.drainSent();
        assertEquals(1, sent.size(), "one packet per tick and key");
        assertNull(cow.getLeashHolder(), "nothing changes on the client");

        // The server decides from the server player's own hand, so it is given a lead as well
        // before the captured packet is handled.
        serverPlayer.setItemInHand(InteractionHand.MAIN_HAND, TestWorld.leads(1));
        serverPlayer.connection.handleInteract((ServerboundInteractPacket) sent.get(0));
        assertSame(serverPlayer, serverCow.getLeashHolder(), "the click leashed the cow on the server");

        // Moving the game time to 1 starts a new tick, so the same click is sent again.
        clientLevel.setGameTime(1);
        gameMode.interact(localPlayer, cow, new EntityHitResult(cow), InteractionHand.MAIN_HAND);
        assertEquals(1, connection.drainSent().size(), "the next tick sends again");

        // With a stick the click is not taken over: interact returns PASS and the one drained
        // packet is vanilla's own.
        localPlayer.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        assertEquals(InteractionResult.PASS, gameMode.interact(localPlayer, cow, new EntityHitResult(cow), InteractionHand.MAIN_HAND));
        assertEquals(1, connection.drainSent().size(), "vanilla sends its own packet");
        assertFalse(LeashAllFabricClientInteractions.shouldIntercept(localPlayer, cow, new ItemStack(Items.STICK)));
    }

    @Test
    void frameDrawsRopesForVisibleHoldersAndFencesAndFirstPersonFromHand() {
        FabricWorld server = FabricWorld.create();
        // Holder holds the boat and the local player; the minecart and Tied hang on one fence. The
        // orphan's holder, Away, is about 280 blocks off and never copied to the client, so its
        // rope cannot be drawn.
        ServerPlayer holder = server.player("Holder", 0.5, 0.5);
        ServerPlayer local = server.player("Local", 0.5, 2.5);
        Boat boat = server.spawn(EntityTypes.OAK_BOAT, 3.5, 0.5);
        AbstractMinecart minecart = server.spawn(EntityTypes.MINECART, 0.5, 5.5);
        Boat orphan = server.spawn(EntityTypes.OAK_BOAT, 6.5, 6.5);
        BlockPos fence = server.fence(2, 6);
        FabricCustomLeashData.leashToEntity(boat, holder);
        FabricCustomLeashData.leashToFence(minecart, server.level, fence);
        FabricCustomLeashData.leashToEntity(orphan, server.player("Away", 200.5, 200.5));
        // Leashing the local player itself is what yields the first-person rope.
        FabricCustomLeashData.leashToEntity(local, holder);
        ServerPlayer tied = server.player("Tied", 3.5, 6.5);
        FabricCustomLeashData.leashToFence(tied, server.level, fence);

        // Built from the holder's game profile so it carries the UUID that the synced leash data
        // of the boat and local player names.
        RemotePlayer remoteHolder = new RemotePlayer(clientLevel, holder.getGameProfile());
        remoteHolder.setId(holder.getId());
        remoteHolder.setPos(holder.getX(), holder.getY(), holder.getZ());
        clientLevel.addEntity(remoteHolder);
        localPlayer.setPos(local.getX(), local.getY(), local.getZ());
        // The local player takes its server copy's synced data, which holds its own leash to
        // Holder.
        localPlayer.getEntityData().assignValues(local.getEntityData().getNonDefaultValues());
        mirror(EntityTypes.OAK_BOAT, boat);
        mirror(EntityTypes.MINECART, minecart);
        mirror(EntityTypes.OAK_BOAT, orphan);
        RemotePlayer remoteTied = new RemotePlayer(clientLevel, tied.getGameProfile());
        remoteTied.setPos(tied.getX(), tied.getY(), tied.getZ());
        remoteTied.getEntityData().assignValues(tied.getEntityData().getNonDefaultValues());
        clientLevel.addEntity(remoteTied);
        // The fence block and a knot entity give the two fence ropes something to end at.
        clientLevel.setBlockAndUpdate(fence, Blocks.OAK_FENCE.defaultBlockState());
        clientLevel.addEntity(new LeashFenceKnotEntity(clientLevel, fence));

        SubmitNodeCollector collector = new SubmitNodeCollector();
        minecraft.levelRenderer.renderLevel(new PoseStack(), collector);
        List<EntityRenderState.LeashState> ropes = collector.leashes();
        // Expected: boat and local player ending taut at Holder's rope hold point, minecart and
        // Tied ending slack at the knot, for four ropes.
        assertEquals(4, ropes.size(), "boat, minecart, tied player and the first-person rope; none for the orphan");
        Vec3 holderHold = remoteHolder.getRopeHoldPosition(1.0F);
        assertEquals(2, ropes.stream().filter(rope -> rope.end.equals(holderHold) && !rope.slack).count());
        List<EntityRenderState.LeashState> fenceRopes = ropes.stream().filter(rope -> rope.slack).toList();
        assertEquals(2, fenceRopes.size());
        // Each fence rope must end within half a block of the fence block's centre.
        assertTrue(fenceRopes.stream().allMatch(rope -> rope.end.distanceTo(Vec3.atCenterOf(fence)) < 0.5));
        // The first-person rope is collected last, after the three world ropes.
        EntityRenderState.LeashState handRope = ropes.get(3);
        Vec3 eye = localPlayer.getEyePosition(1.0F);
        // The offset is the start minus the eye, so the hand position is given relative to the
        // camera.
        assertEquals(handRope.start.subtract(eye), handRope.offset, "drawn from the hand, in the camera's frame");
        assertTrue(handRope.start.y < eye.y && handRope.start.distanceTo(eye) < 1.0, "starts at the hand");
    }
}
