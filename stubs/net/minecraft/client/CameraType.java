// Plain stand-in for Minecraft, written from LeashAll's calls; not the game's code.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON,
    THIRD_PERSON_BACK;

    public boolean isFirstPerson() {
        return this == FIRST_PERSON;
    }
}
