/*
 * Gives any supported entity a custom leash line by extending the shared entity render-state
 * extraction after vanilla has filled the state. It resolves the holder from client-side leash
 * data, then builds a single LeashState from the entity's rope hold point to the holder's, with
 * block and sky light at each end and slack set only for the FENCE type. Unlike the avatar path, a
 * failed resolution returns without touching the state, so any vanilla leash stays.
 */
package ru.selrorel.leashall.mixin;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.selrorel.leashall.FabricCustomLeashClientData;
import ru.selrorel.leashall.FabricCustomLeashData;

@Mixin(EntityRenderer.class)
public abstract class EntityRendererMixin<T extends Entity, S extends EntityRenderState> {

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void leashall$extractCustomLeashState(
        T entity,
        S state,
        float partialTick,
        CallbackInfo ci
    ) {
        // Unsupported entities are left entirely to vanilla.
        if (!FabricCustomLeashData.isSupportedTarget(entity)) {
            return;
        }

        Level level = entity.level();
        // The resolver needs the client level type, so this runs only on the client.
        if (!(level instanceof ClientLevel clientLevel)) {
            return;
        }

        FabricCustomLeashData.HolderResolution resolution = FabricCustomLeashClientData.resolve(clientLevel, entity);
        // Returning early here keeps the vanilla leash list, since the custom rope needs a holder
        // entity for its end point.
        if (resolution.holderType() == FabricCustomLeashData.CustomHolderType.NONE || resolution.entityHolder() == null) {
            return;
        }

        EntityRenderState.LeashState leashState = new EntityRenderState.LeashState();
        Vec3 start = entity.getRopeHoldPosition(partialTick);
        Vec3 end = resolution.entityHolder().getRopeHoldPosition(partialTick);
        // The offset places the rope start relative to the entity's interpolated position.
        leashState.offset = start.subtract(entity.getPosition(partialTick));
        leashState.start = start;
        leashState.end = end;
        leashState.startBlockLight = getBrightness(level, LightLayer.BLOCK, start);
        leashState.endBlockLight = getBrightness(level, LightLayer.BLOCK, end);
        leashState.startSkyLight = getBrightness(level, LightLayer.SKY, start);
        leashState.endSkyLight = getBrightness(level, LightLayer.SKY, end);
        leashState.slack = resolution.holderType() == FabricCustomLeashData.CustomHolderType.FENCE;
        // Replaces the whole leash list with this single custom leash.
        state.leashStates = List.of(leashState);
    }

    /**
     * Samples light at the block containing the point, in the given layer.
     */
    private static int getBrightness(Level level, LightLayer lightLayer, Vec3 position) {
        return level.getBrightness(lightLayer, BlockPos.containing(position));
    }

}
