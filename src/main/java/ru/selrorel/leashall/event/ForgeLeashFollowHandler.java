/*
 * Runs a custom follow step for qualifying leashed mobs at the end of each server level tick.
 * onLevelTick takes a copied list of the level's entities from getAllEntities and keeps Mob
 * instances for which m_21523_ is true and LeashFollowController.shouldApplyCustomFollow agrees.
 * For each, it calls m_21455_(true, true) when LeashFollowController.shouldBreakLeash says so, and
 * otherwise passes the mob and its holder to LeashFollowController.tickLeashedMob. The reflected
 * entity-listing Method is looked up once and cached in a static field.
 */
package ru.selrorel.leashall.event;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import ru.selrorel.leashall.LeashFollowController;

public final class ForgeLeashFollowHandler {
    /**
     * Stays null until the first tick resolves it, then is shared by every handler instance.
     */
    private static Method allEntitiesMethod;

    @SubscribeEvent
    public void onLevelTick(TickEvent.LevelTickEvent event) {
        // Only the END phase on a ServerLevel is processed, so each level is stepped once per tick
        // and never on the client.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }

        for (Entity entity : getAllEntities(level)) {
            if (!(entity instanceof Mob mob) || !mob.m_21523_() || !LeashFollowController.shouldApplyCustomFollow(mob)) {
                continue;
            }

            Entity leashHolder = mob.m_21524_();
            if (leashHolder == null) {
                continue;
            }

            if (LeashFollowController.shouldBreakLeash(mob, leashHolder)) {
                mob.m_21455_(true, true);
                continue;
            }

            LeashFollowController.tickLeashedMob(mob, leashHolder);
        }
    }

    private static Iterable<Entity> getAllEntities(ServerLevel level) {
        // The lookup and setAccessible run only while the cached Method is null; a failed lookup
        // or invoke is rethrown as IllegalStateException out of the tick handler.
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
            throw new IllegalStateException("Unable to iterate entities for Forge leash follow.", exception);
        }
    }

    // Tries the mapped name first, then the SRG name used in production.
    private static Method resolveAllEntitiesMethod() throws NoSuchMethodException {
        try {
            return ServerLevel.class.getMethod("getAllEntities");
        } catch (NoSuchMethodException ignored) {
            return ServerLevel.class.getMethod("m_8583_");
        }
    }
}
