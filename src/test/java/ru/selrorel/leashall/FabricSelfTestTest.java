package ru.selrorel.leashall;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.fabric.OnFabric;

/**
 * F12: with leashall.selftest the mod's own check runs on the first overworld tick and halts the
 * server.
 */
@ExtendWith(OnFabric.class)
class FabricSelfTestTest {
    @Test
    void selfTestPassesOnFirstOverworldTickAndHalts() {
        System.setProperty("leashall.selftest", "true");
        FabricWorld world = FabricWorld.create();
        String log = FabricWorld.log(() -> {
            while (world.server.isRunning()) {
                world.tick(1);
            }
        });
        assertTrue(log.contains("LeashAll Fabric self-test passed."), log);
        assertFalse(world.server.isRunning());
    }
}
