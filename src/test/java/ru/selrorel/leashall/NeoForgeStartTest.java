package ru.selrorel.leashall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

import ru.selrorel.leashall.config.NeoForgeLeashConfig;
import ru.selrorel.leashall.custom.NeoForgeCustomLeashData;
import ru.selrorel.leashall.custom.NeoForgeCustomLeashNetworking;

/**
 * N0: the start on a dedicated server registers the config and the game handlers, not the client
 * one.
 */
class NeoForgeStartTest {
    @Test
    void startRegistersConfigAndServerHandlersOnly() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        NeoForgeWorld world;
        try {
            world = NeoForgeWorld.start(Dist.DEDICATED_SERVER, "maxLeashesPerPlayer = 3\n");
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("LeashAll initialized"));
        // The file was completed from the spec's defaults and loaded through the mod-bus listener.
        assertEquals(3, NeoForgeLeashConfig.settings().maxLeashesPerPlayer());
        assertEquals(false, NeoForgeLeashConfig.settings().useEntityAllowList());

        // The payload handler is registered and fills ClientState, but no client handler draws.
        Minecraft.getInstance().level = new ClientLevel();
        ServerPlayer player = world.player("Holder", 0.5, 0.5);
        Boat boat = world.spawn(EntityTypes.OAK_BOAT, 2.5, 0.5);
        NeoForgeCustomLeashData.leashToEntity(boat, player);
        Minecraft.getInstance().level.addEntity(boat);
        Minecraft.getInstance().level.addEntity(player);
        world.tick(10);
        assertEquals(1, NeoForgeCustomLeashNetworking.ClientState.entries().size());
        assertEquals(0, NeoForgeWorld.host().frame().leashes().size());
    }
}
