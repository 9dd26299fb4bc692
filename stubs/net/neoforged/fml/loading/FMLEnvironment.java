// Plain stand-in for NeoForge, written from LeashAll's calls; not NeoForge's code.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }

    public static Dist getDist() {
        return dist;
    }

    /**
     * Set by the start before the mod is built.
     */
    public static void setDist(Dist newDist) {
        dist = newDist;
    }
}
