package ru.selrorel.leashall;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import standin.NeoForgeHost;

/**
 * The mod started as NeoForge starts it, with a fresh server for each test.
 */
final class NeoForgeWorld {
    static final String DEFAULT_CONFIG = "useEntityAllowList = false\nallowedEntities = []\nblockedEntities = []\nmaxLeashesPerPlayer = -1\n";
    private static NeoForgeHost host;
    private static Path configDir;
    final MinecraftServer server;
    final ServerLevel level;

    private NeoForgeWorld(MinecraftServer server) {
        this.server = server;
        this.level = server.overworld();
    }

    /**
     * The mod is built once per JVM (the game bus is static); each call starts a new server with
     * the given config file.
     */
    static NeoForgeWorld start(Dist dist, String config) throws IOException {
        if (host == null) {
            configDir = Files.createTempDirectory("leashall-config");
            host = new NeoForgeHost(configDir, dist);
        }
        writeConfig(config);
        return new NeoForgeWorld(host.startServer());
    }

    static NeoForgeHost host() {
        return host;
    }

    static void writeConfig(String config) throws IOException {
        Files.writeString(configDir.resolve("leashall-server.toml"), config);
    }

    ServerPlayer player(String name, double x, double z) {
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name), ClientInformation.createDefault());
        player.setPos(x, 80.0, z);
        level.addNewPlayer(player);
        return player;
    }

    <T extends Entity> T spawn(EntityType<T> type, double x, double z) {
        T entity = type.create(level, EntitySpawnReason.COMMAND);
        entity.setPos(x, 80.0, z);
        level.addFreshEntity(entity);
        return entity;
    }

    BlockPos fence(int x, int z) {
        BlockPos pos = new BlockPos(x, 80, z);
        level.setBlockAndUpdate(pos, Blocks.OAK_FENCE.defaultBlockState());
        return pos;
    }

    static ItemStack leads(int count) {
        return new ItemStack(Items.LEAD, count);
    }

    /**
     * Right-click of an entity, as NeoForge posts it.
     */
    PlayerInteractEvent.EntityInteract click(ServerPlayer player, Entity target, ItemStack held) {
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

    long droppedLeads() {
        long count = 0;
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof ItemEntity item && item.getItem().is(Items.LEAD)) {
                count++;
            }
        }
        return count;
    }
}
