// Stand-in host glue, written from LeashAll's calls; not a loader's code.
package standin.fabric;

import java.util.Collection;

import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;

/**
 * Tells Mixin which side this is, so the "client" mixins apply on a client.
 */
public class StandInSideAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
    @Override
    public void init() {
    }

    @Override
    public String getSideName() {
        return FabricLauncher.side();
    }

    @Override
    public Collection<IContainerHandle> getMixinContainers() {
        return null;
    }
}
