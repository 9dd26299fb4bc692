/*
 * After every server level tick, walks all entities and keeps their leashes going. Mobs whose
 * leash the mod controls are either broken for distance or pulled toward their holder. Entities
 * leashed through the mod's own data are resolved to an entity or fence holder, then either
 * released or moved toward that anchor. When the self-test reports that it ran, it takes over that
 * tick entirely.
 */
package ru.selrorel.leashall.mixin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.selrorel.leashall.FabricCustomLeashController;
import ru.selrorel.leashall.FabricCustomLeashData;
import ru.selrorel.leashall.FabricCustomLeashSelfTest;
import ru.selrorel.leashall.FabricLeashCompat;
import ru.selrorel.leashall.LeashFollowController;

@Mixin(ServerLevel.class)
public abstract class ServerLevelMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void leashall$tick(BooleanSupplier hasTimeLeft, CallbackInfo ci) {
        ServerLevel level = (ServerLevel) (Object) this;
        // When the self-test runs, no leash is updated for the rest of this tick.
        if (FabricCustomLeashSelfTest.tryRun(level)) {
            return;
        }

        // A copy, so a dropped lead or a recreated knot is not added to the collection this loop
        // walks.
        List<Entity> entities = new ArrayList<>();
        level.getAllEntities().forEach(entities::add);
        for (Entity entity : entities) {
            // A mob failing any of these three checks is not skipped; it falls through to the
            // custom-data checks below.
            if (entity instanceof Mob mob && mob.isLeashed() && LeashFollowController.shouldApplyCustomFollow(mob)) {
                Entity holder = mob.getLeashHolder();
                if (holder == null) {
                    continue;
                }

                if (LeashFollowController.shouldBreakLeash(mob, holder)) {
                    FabricLeashCompat.breakLeashForDistance(mob);
                    continue;
                }

                LeashFollowController.tickLeashedMob(mob, holder);
                continue;
            }

            if (!FabricCustomLeashData.isSupportedTarget(entity)) {
                continue;
            }
            if (!FabricCustomLeashData.isLeashed(entity)) {
                continue;
            }

            FabricCustomLeashData.HolderResolution resolution = FabricCustomLeashData.resolve(level, entity);
            // A leash whose holder resolves to NONE is cleared rather than kept.
            if (resolution.holderType() == FabricCustomLeashData.CustomHolderType.NONE) {
                FabricCustomLeashData.clear(entity, true);
                continue;
            }

            if (resolution.holderType() == FabricCustomLeashData.CustomHolderType.ENTITY) {
                // The break check and the tick both use the holder entity's anchor point, so the
                // break rule and the pull agree on where the holder is.
                if (FabricCustomLeashController.shouldBreak(entity, FabricCustomLeashController.getAnchor(resolution.entityHolder()))) {
                    FabricCustomLeashData.clear(entity, true);
                    continue;
                }
                FabricCustomLeashController.tick(entity, FabricCustomLeashController.getAnchor(resolution.entityHolder()));
                continue;
            }

            // Any resolution that is neither NONE nor ENTITY is treated as a fence; a missing
            // fence position clears the leash just as a break does.
            if (resolution.fencePos() == null || FabricCustomLeashController.shouldBreak(entity, FabricCustomLeashController.getFenceAnchor(resolution.fencePos()))) {
                FabricCustomLeashData.clear(entity, true);
                continue;
            }
            FabricCustomLeashController.tick(entity, FabricCustomLeashController.getFenceAnchor(resolution.fencePos()));
        }
    }
}
