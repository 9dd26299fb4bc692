// Plain stand-in for Fabric Loader, written from LeashAll's calls; not Fabric's code.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
