// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.client.renderer.entity.state;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Only position and leash fields exist here, while the game's render state also carries light,
 * name tag and other per-entity data.
 */
public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public List<LeashState> leashStates;

    public static class LeashState {
        public Vec3 offset = Vec3.ZERO;
        public Vec3 start = Vec3.ZERO;
        public Vec3 end = Vec3.ZERO;
        public int startBlockLight;
        public int endBlockLight;
        public int startSkyLight = 15;
        public int endSkyLight = 15;
        public boolean slack = true;
    }
}
