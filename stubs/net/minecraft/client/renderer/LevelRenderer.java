// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;

public class LevelRenderer {
    private final Minecraft minecraft;
    private ClientLevel level;
    private final EntityRenderer<Entity, EntityRenderState> entityRenderer = new EntityRenderer<>(EntityRenderState::new);
    private final AvatarRenderer<AbstractClientPlayer> avatarRenderer = new AvatarRenderer<>();

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
    }

    /**
     * One frame: each entity of the level (but the local player in first person) has its render
     * state extracted by its renderer, then the entities are submitted. The camera sits at the
     * local player's eye.
     */
    public void renderLevel(PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
        minecraft.gameRenderer.getMainCamera().setup(minecraft.player, 1.0F);
        LevelRenderState renderState = new LevelRenderState();
        for (Entity entity : level.entitiesForRendering()) {
            if (entity == minecraft.player && minecraft.options.getCameraType().isFirstPerson()) {
                continue;
            }
            renderState.entityRenderStates.add(entity instanceof AbstractClientPlayer player
                ? avatarRenderer.createRenderState(player, 1.0F)
                : entityRenderer.createRenderState(entity, 1.0F));
        }
        submitEntities(poseStack, renderState, submitNodeCollector);
    }

    /**
     * Submits the ropes of every extracted entity state.
     */
    public void submitEntities(PoseStack poseStack, LevelRenderState renderState, SubmitNodeCollector submitNodeCollector) {
        for (EntityRenderState state : renderState.entityRenderStates) {
            if (state.leashStates != null) {
                for (EntityRenderState.LeashState leash : state.leashStates) {
                    submitNodeCollector.submitLeash(poseStack, leash);
                }
            }
        }
    }
}
