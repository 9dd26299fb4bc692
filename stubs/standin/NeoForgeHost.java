// Stand-in host glue, written from LeashAll's calls; not a loader's code.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import ru.selrorel.leashall.LeashAll;

/**
 * NeoForge's part and no more: the buses, the mod built as the loader builds it, its configs,
 * payload registration, then a server whose levels tick with LevelTickEvent.Post after each.
 */
public final class NeoForgeHost {
    private final IEventBus modBus = BusBuilder.builder().build();
    private final ModContainer container = new ModContainer("leashall");
    private final Path configDir;
    private MinecraftServer server;

    public NeoForgeHost(Path configDir, Dist dist) {
        this.configDir = configDir;
        FMLEnvironment.setDist(dist);
        new LeashAll(modBus, container);
        modBus.post(new RegisterPayloadHandlersEvent());
        if (dist.isClient()) {
            Minecraft.getInstance().level = new ClientLevel();
        }
    }

    /**
     * A new server with an overworld: the server configs load, then ServerStartedEvent.
     */
    public MinecraftServer startServer() {
        server = new MinecraftServer();
        new ServerLevel(server);
        loadConfigs(false);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    /**
     * Reads each config file again (written with defaults when absent) and posts Loading or
     * Reloading to the mod bus.
     */
    public void loadConfigs(boolean reload) {
        for (ModConfig config : container.getConfigs()) {
            try {
                config.load(configDir);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            modBus.post(reload ? new ModConfigEvent.Reloading(config) : new ModConfigEvent.Loading(config));
        }
    }

    public void tick() {
        for (ServerLevel level : server.getAllLevels()) {
            level.tick(() -> true);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(() -> true, level));
        }
        server.runAllTasks();
    }

    /**
     * Ticks until the server halts.
     */
    public void run() {
        while (server.isRunning()) {
            tick();
        }
    }

    /**
     * One client frame: the custom geometry event with a collector that keeps what is submitted.
     */
    public SubmitNodeCollector frame() {
        SubmitNodeCollector collector = new SubmitNodeCollector();
        NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(new PoseStack(), collector));
        return collector;
    }
}
