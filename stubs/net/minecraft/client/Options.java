// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public CameraType getCameraType() {
        return cameraType;
    }
}
