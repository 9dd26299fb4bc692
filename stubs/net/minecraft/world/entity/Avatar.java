// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Avatar extends LivingEntity {
    protected Avatar(EntityType<?> type, Level level) {
        super(type, level);
    }
}
