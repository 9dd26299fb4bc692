package ru.selrorel.leashall.config;

import java.util.List;

/**
 * One immutable snapshot of the server config. A negative maxLeashesPerPlayer means no limit.
 */
public record LeashAllSettings(
        boolean useEntityAllowList,
        List<String> allowedEntities,
        List<String> blockedEntities,
        int maxLeashesPerPlayer
) {
}
