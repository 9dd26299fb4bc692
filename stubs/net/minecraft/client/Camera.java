// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A camera looking along +z, with +x to its left and +y up, at a 16:9 aspect.
 */
public class Camera {
    private static final double NEAR = 0.05;
    private Vec3 position = Vec3.ZERO;
    private float partialTickTime;

    /**
     * Puts the camera at the entity's eye as of the frame's partial tick.
     */
    public void setup(Entity entity, float partialTick) {
        this.position = entity.getEyePosition(partialTick);
        this.partialTickTime = partialTick;
    }

    public Vec3 position() {
        return position;
    }

    public float getPartialTickTime() {
        return partialTickTime;
    }

    public NearPlane getNearPlane(float fov) {
        double halfHeight = Math.tan(Math.toRadians(fov) / 2.0) * NEAR;
        return new NearPlane(new Vec3(0.0, 0.0, NEAR), new Vec3(halfHeight * 16.0 / 9.0, 0.0, 0.0), new Vec3(0.0, halfHeight, 0.0));
    }

    public record NearPlane(Vec3 forward, Vec3 left, Vec3 up) {
        /**
         * x and y run from -1 to 1 across the plane; positive x is to the right.
         */
        public Vec3 getPointOnPlane(float x, float y) {
            return forward.subtract(left.scale(x)).add(up.scale(y));
        }
    }
}
