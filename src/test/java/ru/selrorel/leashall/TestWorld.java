/*
 * Places what the tests need in the server's overworld: players and entities at a given x and z,
 * oak fences, lead stacks, and a count of dropped leads. The constructor reads the overworld once,
 * so every helper works on that one level.
 */
package ru.selrorel.leashall;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/**
 * A stand-in server's overworld with the entities and blocks the tests place, at y = 80.
 */
class TestWorld {
    final MinecraftServer server;
    final ServerLevel level;

    TestWorld(MinecraftServer server) {
        this.server = server;
        this.level = server.overworld();
    }

    ServerPlayer player(String name, double x, double z) {
        // The UUID is derived from the name's bytes, so one name gives the same id in every test.
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name), ClientInformation.createDefault());
        player.setPos(x, 80.0, z);
        level.addNewPlayer(player);
        return player;
    }

    <T extends Entity> T spawn(EntityType<T> type, double x, double z) {
        T entity = type.create(level, EntitySpawnReason.COMMAND);
        // The position is set before adding, so the entity enters the level at x, 80, z.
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

    long droppedLeads() {
        long count = 0;
        for (Entity entity : level.getAllEntities()) {
            // Counts item entities, not leads: one dropped stack of 3 leads adds 1.
            if (entity instanceof ItemEntity item && item.getItem().is(Items.LEAD)) {
                count++;
            }
        }
        return count;
    }
}
