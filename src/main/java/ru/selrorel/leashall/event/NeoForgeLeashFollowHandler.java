/*
 * Each server level tick, this handler walks every entity and hands leashed mobs to
 * LeashFollowController, which decides whether its own follow logic applies, whether the leash
 * breaks, and how the mob moves toward its holder. Client levels are skipped. The entity
 * collection is fetched by reflection and copied into a list before the walk. The resolved Method
 * is cached in a static field, so lookup happens once across ticks and handler instances.
 */
package ru.selrorel.leashall.event;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import ru.selrorel.leashall.LeashFollowController;

public final class NeoForgeLeashFollowHandler {
    /**
     * Null until the first server tick resolves it. If resolution throws, it stays null and the
     * next tick tries again.
     */
    private static Method allEntitiesMethod;

    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // Cheap type and leash checks run before the controller is asked, so only leashed mobs
        // reach it.
        for (Entity entity : getAllEntities(level)) {
            if (!(entity instanceof Mob mob)
                    || !mob.isLeashed()
                    || !LeashFollowController.shouldApplyCustomFollow(mob)) {
                continue;
            }
            Entity holder = mob.getLeashHolder();
            // A leashed mob may report no holder entity; such a mob is skipped this tick.
            if (holder == null) {
                continue;
            }
            // The break check runs before the follow step, so a mob whose leash just broke is not
            // also moved toward its former holder.
            if (LeashFollowController.shouldBreakLeash(mob, holder)) {
                mob.dropLeash();
                continue;
            }
            LeashFollowController.tickLeashedMob(mob, holder);
        }
    }

    private static Iterable<Entity> getAllEntities(ServerLevel level) {
        try {
            if (allEntitiesMethod == null) {
                allEntitiesMethod = resolveAllEntitiesMethod();
                allEntitiesMethod.setAccessible(true);
            }
            // A copy, so a lead dropped by a breaking leash is not added to the collection the
            // tick loop walks.
            List<Entity> entities = new ArrayList<>();
            ((Iterable<Entity>) allEntitiesMethod.invoke(level)).forEach(entities::add);
            return entities;
        } catch (ReflectiveOperationException exception) {
            // Checked reflection failures are rethrown unchecked, so they propagate out of the
            // tick handler instead of being skipped silently.
            throw new IllegalStateException("Unable to iterate entities for NeoForge leash follow.", exception);
        }
    }

    // Tries the mapped name first, then the SRG name.
    private static Method resolveAllEntitiesMethod() throws NoSuchMethodException {
        try {
            return ServerLevel.class.getMethod("getAllEntities");
        } catch (NoSuchMethodException ignored) {
            return ServerLevel.class.getMethod("m_8583_");
        }
    }
}
