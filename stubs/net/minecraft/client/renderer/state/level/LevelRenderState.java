// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public class LevelRenderState {
    public final List<EntityRenderState> entityRenderStates = new ArrayList<>();
}
