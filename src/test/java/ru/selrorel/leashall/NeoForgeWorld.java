/*
 * Runs the mod's NeoForge handlers on servers from one shared NeoForgeHost. start makes the host
 * and a temporary config folder on its first call only, writes the config, then wraps a new
 * server. click and clickBlock load the main hand and post the interaction event on the game bus,
 * and tick advances the host. host and configDir stay null until start runs, so writeConfig and
 * tick need it to have run first.
 */
package ru.selrorel.leashall;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import standin.NeoForgeHost;

/**
 * The mod started as NeoForge starts it, with a fresh server for each test.
 */
final class NeoForgeWorld extends TestWorld {
    /**
     * Allow list off, both entity lists empty, and maxLeashesPerPlayer at -1.
     */
    static final String DEFAULT_CONFIG = "useEntityAllowList = false\nallowedEntities = []\nblockedEntities = []\nmaxLeashesPerPlayer = -1\n";
    private static NeoForgeHost host;
    private static Path configDir;

    private NeoForgeWorld(MinecraftServer server) {
        super(server);
    }

    /**
     * The mod is built once per JVM (the game bus is static); each call starts a new server with
     * the given config file.
     */
    static NeoForgeWorld start(Dist dist, String config) throws IOException {
        // Later calls reuse the host, so the dist they pass is ignored.
        if (host == null) {
            configDir = Files.createTempDirectory("leashall-config");
            host = new NeoForgeHost(configDir, dist);
        }
        // Written before startServer, so the file already holds this config when the server
        // starts.
        writeConfig(config);
        return new NeoForgeWorld(host.startServer());
    }

    static NeoForgeHost host() {
        return host;
    }

    static void writeConfig(String config) throws IOException {
        Files.writeString(configDir.resolve("leashall-server.toml"), config);
    }

    /**
     * Right-click of an entity, as NeoForge posts it.
     */
    PlayerInteractEvent.EntityInteract click(ServerPlayer player, Entity target, ItemStack held) {
        // Set first because the event carries only player and hand, so handlers find the stack on
        // the player.
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target));
    }

    PlayerInteractEvent.RightClickBlock clickBlock(ServerPlayer player, BlockPos pos, ItemStack held) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, new BlockHitResult(Vec3.atCenterOf(pos), pos)));
    }

    void tick(int times) {
        for (int i = 0; i < times; i++) {
            host.tick();
        }
    }
}
