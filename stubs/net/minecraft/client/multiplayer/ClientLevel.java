// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel() {
        super(true);
    }

    public void addEntity(Entity entity) {
        addFreshEntity(entity);
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities();
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }
}
