package com.dortaria.greygooredux.aetherial;

/**
 * The kinds of need an Aetherial guardian can service for a player.
 */
enum AetherialNeed {
    /**
     * Declaration order fixes each constant's ordinal and the order of values().
     */
    HEALTH,
    AIR,
    FIRE,
    MANA,
    FOOD,
    REPAIR
}
