// Stand-in host glue, written from LeashAll's calls; not a loader's code.
package standin;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import standin.fabric.FabricLauncher;

/**
 * Starts the mod as Fabric Loader would on a dedicated stand-in server: the launcher applies the
 * mixins and initializes the mod, then a server with an overworld ticks until it halts.
 */
public final class FabricStart {
    private FabricStart() {
    }

    public static void main(String[] args) throws Throwable {
        if (FabricStart.class.getClassLoader() == FabricLauncher.class.getClassLoader()) {
            FabricLauncher.launch("SERVER");
            FabricLauncher.runMain(FabricStart.class.getName(), args);
            return;
        }
        MinecraftServer server = new MinecraftServer();
        new ServerLevel(server);
        while (server.isRunning()) {
            server.tickServer(() -> true);
        }
    }
}
