// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public class LevelRenderer {
    private final Minecraft minecraft;
    private ClientLevel level;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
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
