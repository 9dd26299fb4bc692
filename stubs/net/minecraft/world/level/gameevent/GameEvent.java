// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.world.level.gameevent;

import net.minecraft.world.entity.Entity;

public record GameEvent(String name) {
    public static final GameEvent BLOCK_ATTACH = new GameEvent("block_attach");

    public record Context(Entity sourceEntity) {
        public static Context of(Entity sourceEntity) {
            return new Context(sourceEntity);
        }
    }
}
