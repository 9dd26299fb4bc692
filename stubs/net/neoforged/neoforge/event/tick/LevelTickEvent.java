// Plain stand-in for NeoForge, written from LeashAll's calls; not NeoForge's code.
package net.neoforged.neoforge.event.tick;

import java.util.function.BooleanSupplier;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class LevelTickEvent extends Event {
    private final Level level;

    /**
     * Ignores hasTime; the real event keeps it for haveTime().
     */
    protected LevelTickEvent(BooleanSupplier hasTime, Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public static class Post extends LevelTickEvent {
        public Post(BooleanSupplier hasTime, Level level) {
            super(hasTime, level);
        }
    }
}
