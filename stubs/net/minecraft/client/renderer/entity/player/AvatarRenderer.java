// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

public class AvatarRenderer<AvatarlikeEntity extends Avatar & ClientAvatarEntity> extends EntityRenderer<AvatarlikeEntity, AvatarRenderState> {
    public AvatarRenderer() {
        super(AvatarRenderState::new);
    }

    @Override
    public void extractRenderState(AvatarlikeEntity entity, AvatarRenderState state, float partialTick) {
        // Base fields only; the game also extracts skin and pose here.
        super.extractRenderState(entity, state, partialTick);
    }
}
