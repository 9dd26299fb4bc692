/*
 * Holds one follow profile's distances, pull strengths, damping, speed cap and vertical pull
 * factor.
 */
package ru.selrorel.leashall;

public record LeashFollowTuning(
        double slackDistance,
        double strongPullDistance,
        double breakDistance,
        double pullStrength,
        double strongPullStrength,
        double movementDamping,
        double maxSpeed,
        double verticalStrength
) {
}
