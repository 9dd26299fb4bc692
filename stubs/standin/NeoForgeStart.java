// Stand-in host glue, written from LeashAll's calls; not a loader's code.
package standin;

import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;

/**
 * Starts the mod as NeoForge would, on a dedicated stand-in server, and ticks until it halts.
 * Arguments: the config folder (default run/config). With -Dleashall.client=true it starts as a
 * client, with the client handler and a client level.
 */
public final class NeoForgeStart {
    private NeoForgeStart() {
    }

    public static void main(String[] args) {
        NeoForgeHost host = new NeoForgeHost(Path.of(args.length > 0 ? args[0] : "run/config"),
            Boolean.getBoolean("leashall.client") ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        host.startServer();
        host.run();
    }
}
