// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    private final boolean clientSide;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    protected long gameTime;

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /**
     * Always true here; the game returns false for an unchanged state or a position outside build
     * height.
     */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        return true;
    }

    /**
     * Sky light is 15 under open sky and 0 under any block; no block gives off light.
     */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.BLOCK) {
            return 0;
        }
        for (BlockPos blockPos : blocks.keySet()) {
            if (blockPos.getX() == pos.getX() && blockPos.getZ() == pos.getZ() && blockPos.getY() > pos.getY()) {
                return 0;
            }
        }
        return 15;
    }

    /**
     * Empty here; the game passes the event to nearby listeners, such as sculk sensors.
     */
    public void gameEvent(GameEvent event, BlockPos pos, GameEvent.Context context) {
    }

    /**
     * Always true here, even for a duplicate; the game's level can refuse an entity and return
     * false.
     */
    public boolean addFreshEntity(Entity entity) {
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    protected List<Entity> entities() {
        return List.copyOf(entities);
    }

    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getEntities(null, box, type::isInstance)) {
            found.add(type.cast(entity));
        }
        return found;
    }
}
