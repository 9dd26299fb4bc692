// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

/**
 * Keeps what a frame submits, so the frame can be read back.
 */
public class SubmitNodeCollector {
    private final List<EntityRenderState.LeashState> leashes = new ArrayList<>();

    public void submitLeash(PoseStack poseStack, EntityRenderState.LeashState leashState) {
        leashes.add(leashState);
    }

    public List<EntityRenderState.LeashState> leashes() {
        return List.copyOf(leashes);
    }
}
