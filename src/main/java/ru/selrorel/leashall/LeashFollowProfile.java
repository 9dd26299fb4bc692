package ru.selrorel.leashall;

/**
 * Grouped follow behavior used by the leash controller.
 */
public enum LeashFollowProfile {
    /**
     * Each constant maps to exactly one tuning in LeashFollowController.
     */
    LIGHT_FLYING,
    HEAVY_FLYING,
    JUMPING,
    BOSS_HEAVY
}
