/*
 * Checks LeashAll's client half on NeoForge: a server snapshot of custom leashes reaching
 * ClientState, the ropes a frame builds from those entries, and the client's answer to a lead
 * click. Each test starts a fresh client-dist world and points Minecraft.getInstance().level at a
 * new ClientLevel. Server entities are then copied into that level with mirror. A snapshot entry
 * names its entities only by id, so a copy has to keep the server entity's id before a frame can
 * pair the entry with it.
 */
package ru.selrorel.leashall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.selrorel.leashall.custom.NeoForgeCustomLeashData;
import ru.selrorel.leashall.custom.NeoForgeCustomLeashData.CustomHolderType;
import ru.selrorel.leashall.custom.NeoForgeCustomLeashNetworking.ClientState;
import ru.selrorel.leashall.custom.NeoForgeCustomLeashNetworking.CustomLeashEntry;

/**
 * N8's sync, N11 and N12 on a client: the snapshot through the mod's codec and handler, the ropes
 * of a frame, and the client-side claim of a click.
 */
class NeoForgeClientTest {
    private NeoForgeWorld world;
    private ClientLevel clientLevel;

    @BeforeEach
    void start() throws IOException {
        // Dist.CLIENT lets the start register the client frame handler as well; on a dedicated
        // server the frame draws nothing even with entries present.
        world = NeoForgeWorld.start(Dist.CLIENT, NeoForgeWorld.DEFAULT_CONFIG);
        clientLevel = new ClientLevel();
        Minecraft.getInstance().level = clientLevel;
    }

    /**
     * The client's copy of a server entity, with the same id.
     */
    private void mirror(Entity entity) {
        // Only boats and minecarts get their own entity type; anything else, here the holder
        // player, becomes a LocalPlayer carrying the same UUID.
        Entity copy = entity instanceof Boat ? EntityTypes.OAK_BOAT.create(clientLevel, EntitySpawnReason.COMMAND)
            : entity instanceof AbstractMinecart ? EntityTypes.MINECART.create(clientLevel, EntitySpawnReason.COMMAND)
            : new LocalPlayer(clientLevel, new GameProfile(entity.getUUID(), "Copy"));
        // The id is what links the copy to a ClientState entry, which is keyed by the leashed
        // entity's id.
        copy.setId(entity.getId());
        copy.setPos(entity.getX(), entity.getY(), entity.getZ());
        clientLevel.addEntity(copy);
    }

    @Test
    void snapshotReachesClientStateEveryTenthTickAndFrameDrawsLiveEntries() {
        ServerPlayer player = world.player("Holder", 0.5, 0.5);
        Boat boat = world.spawn(EntityTypes.OAK_BOAT, 2.5, 0.5);
        AbstractMinecart minecart = world.spawn(EntityTypes.MINECART, 0.5, 3.5);
        BlockPos fence = world.fence(2, 4);
        NeoForgeCustomLeashData.leashToEntity(boat, player);
        NeoForgeCustomLeashData.leashToFence(minecart, world.level, fence);
        // Nine ticks fall short of the sync period, so ClientState must still be empty; the tenth
        // tick sends the first snapshot.
        world.tick(9);
        assertTrue(ClientState.entries().isEmpty(), "nothing sent before the 10th tick");
        world.tick(1);

        CustomLeashEntry boatEntry = ClientState.entries().get(boat.getId());
        CustomLeashEntry cartEntry = ClientState.entries().get(minecart.getId());
        // An entity-held entry carries the holder's id and no fence position, while a fence-held
        // entry carries the block position instead.
        assertEquals(CustomHolderType.ENTITY, boatEntry.holderType());
        assertEquals(player.getId(), boatEntry.holderEntityId());
        assertNull(boatEntry.fencePos());
        assertEquals(CustomHolderType.FENCE, cartEntry.holderType());
        assertEquals(fence, cartEntry.fencePos());

        // All three entities are copied before the frame, since a rope is drawn only for an entry
        // whose entity is present in the client level, as the discard check below shows.
        mirror(player);
        mirror(boat);
        mirror(minecart);
        var ropes = NeoForgeWorld.host().frame().leashes();
        assertEquals(2, ropes.size());
        // Of the two ropes, the fence rope is the slack one and the entity rope is taut, so
        // exactly one of each is expected.
        EntityRenderState.LeashState fenceRope = ropes.stream().filter(rope -> rope.slack).findFirst().orElseThrow();
        // The fence end sits at the block centre horizontally and 0.7 above the block's base: for
        // the fence at x 2 the end's x is 2.5.
        assertEquals(fence.getX() + 0.5, fenceRope.end.x, 1.0E-6);
        assertEquals(fence.getY() + 0.7, fenceRope.end.y, 1.0E-6);
        assertEquals(1, ropes.stream().filter(rope -> !rope.slack).count());
        assertEquals(15, fenceRope.startSkyLight);

        // Only the client copy of the boat is discarded and no tick runs, so its entry is still in
        // ClientState, yet the frame leaves its rope out.
        clientLevel.getEntity(boat.getId()).discard();
        assertEquals(1, NeoForgeWorld.host().frame().leashes().size(), "no rope for a gone entity");
    }

    @Test
    void clientClaimsLeashClickWithSuccessAndChangesNothing() {
        LocalPlayer player = new LocalPlayer(clientLevel, new GameProfile(UUID.randomUUID(), "Local"));
        clientLevel.addEntity(player);
        Mob cow = EntityTypes.COW.create(clientLevel, EntitySpawnReason.COMMAND);
        Boat boat = EntityTypes.OAK_BOAT.create(clientLevel, EntitySpawnReason.COMMAND);
        clientLevel.addEntity(cow);
        clientLevel.addEntity(boat);
        // Two leads, so a consumed lead would show as a count of 1.
        ItemStack leads = NeoForgeWorld.leads(2);
        player.setItemInHand(InteractionHand.MAIN_HAND, leads);
        // A vanilla mob and a custom target both go through the same EntityInteract event on the
        // client.
        for (Entity target : new Entity[] {cow, boat}) {
            PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target));
            assertTrue(event.isCanceled());
            // The event is canceled with SUCCESS, but nothing else happens on the client: no
            // holder is set, the boat is not leashed and both leads stay, as checked below.
            assertEquals(InteractionResult.SUCCESS, event.getCancellationResult());
        }
        assertNull(cow.getLeashHolder());
        assertFalse(NeoForgeCustomLeashData.isLeashed(boat));
        assertEquals(2, leads.getCount());
    }
}
