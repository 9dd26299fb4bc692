// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.client.renderer.entity;

import java.util.List;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LightLayer;

public class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    private final java.util.function.Supplier<S> stateFactory;

    public EntityRenderer(java.util.function.Supplier<S> stateFactory) {
        this.stateFactory = stateFactory;
    }

    public final S createRenderState(T entity, float partialTick) {
        S state = stateFactory.get();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    /**
     * Position, and for a leashed mob one taut rope to its holder.
     */
    public void extractRenderState(T entity, S state, float partialTick) {
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.leashStates = null;
        if (entity instanceof Mob mob && mob.getLeashHolder() != null) {
            EntityRenderState.LeashState leash = new EntityRenderState.LeashState();
            leash.start = entity.getRopeHoldPosition(partialTick);
            leash.end = mob.getLeashHolder().getRopeHoldPosition(partialTick);
            leash.offset = leash.start.subtract(entity.getPosition(partialTick));
            // Only the start sky light is read here; the game also fills block light at both ends
            // and sky light at the holder.
            leash.startSkyLight = entity.level().getBrightness(LightLayer.SKY, entity.blockPosition());
            leash.slack = false;
            state.leashStates = List.of(leash);
        }
    }
}
