/*
 * Sets up the mod when it is constructed. It registers the server config with a listener for
 * loading and one for reloading, and adds networking registration to the mod event bus. It then
 * puts the leash, follow, custom-leash and self-test handlers on the game event bus.
 */
package ru.selrorel.leashall;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

import ru.selrorel.leashall.config.NeoForgeLeashConfig;
import ru.selrorel.leashall.custom.NeoForgeCustomLeashClient;
import ru.selrorel.leashall.custom.NeoForgeCustomLeashHandler;
import ru.selrorel.leashall.custom.NeoForgeCustomLeashNetworking;
import ru.selrorel.leashall.custom.NeoForgeCustomLeashSelfTest;
import ru.selrorel.leashall.event.NeoForgeLeashFollowHandler;
import ru.selrorel.leashall.event.NeoForgeLeashHandler;

@Mod("leashall")
public class LeashAll {
	public static final Logger LOGGER = LogUtils.getLogger();
	public LeashAll(IEventBus modEventBus, ModContainer modContainer) {
		modContainer.registerConfig(ModConfig.Type.SERVER, NeoForgeLeashConfig.SPEC);
		modEventBus.addListener(NeoForgeLeashConfig::onLoad);
		modEventBus.addListener(NeoForgeLeashConfig::onReload);
		modEventBus.addListener(NeoForgeCustomLeashNetworking::register);
		NeoForge.EVENT_BUS.register(new NeoForgeLeashHandler());
		NeoForge.EVENT_BUS.register(new NeoForgeLeashFollowHandler());
		NeoForge.EVENT_BUS.register(new NeoForgeCustomLeashHandler());
		NeoForge.EVENT_BUS.register(new NeoForgeCustomLeashSelfTest());
		// NeoForgeCustomLeashClient is only constructed and registered on the client side, so a
		// dedicated server never creates it.
		if (FMLEnvironment.getDist().isClient()) {
			NeoForge.EVENT_BUS.register(new NeoForgeCustomLeashClient());
		}
		// This runs after every registration above, so the message means the constructor finished
		// its wiring.
		LOGGER.info("{} initialized", LeashAllCommon.MOD_NAME);
	}
}
