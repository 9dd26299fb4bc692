/*
 * Thin wrappers for an entity's level, its level's game time and the CONSUME interaction result,
 * giving call sites a single place for these lookups.
 */
package ru.selrorel.leashall;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class FabricEntityCompat {
    private FabricEntityCompat() {
    }

    public static Level level(Entity entity) {
        return entity.level();
    }

    public static long gameTime(Entity entity) {
        return entity.level().getGameTime();
    }

    public static InteractionResult consumeResult() {
        return InteractionResult.CONSUME;
    }
}
