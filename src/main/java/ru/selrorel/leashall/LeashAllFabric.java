/*
 * Fabric mod entry point; on initialization it only logs that the mod named by
 * LeashAllCommon.MOD_NAME has started.
 */
package ru.selrorel.leashall;

import com.mojang.logging.LogUtils;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;

public final class LeashAllFabric implements ModInitializer {
    public static final Logger LOGGER = LogUtils.getLogger();

    @Override
    public void onInitialize() {
        LOGGER.info("{} initialized on Fabric", LeashAllCommon.MOD_NAME);
    }
}
