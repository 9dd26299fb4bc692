/*
 * Runs the NeoForge start with the leashall.selftest property set, lets the host run the server,
 * and expects it stopped with the mod's pass line on standard error. The property must be set
 * before start. System.err is swapped for a buffer around both calls and restored in finally, so a
 * failure here does not swallow later output.
 */
package ru.selrorel.leashall;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

/**
 * N13: with leashall.selftest the mod's own check runs when the server starts and halts it.
 */
class NeoForgeSelfTestTest {
    @Test
    void selfTestPassesAndHaltsServer() throws Exception {
        System.setProperty("leashall.selftest", "true");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            NeoForgeWorld world = NeoForgeWorld.start(Dist.DEDICATED_SERVER, NeoForgeWorld.DEFAULT_CONFIG);
            NeoForgeWorld.host().run();
            assertFalse(world.server.isRunning());
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("LeashAll NeoForge self-test passed."), log.toString());
    }
}
