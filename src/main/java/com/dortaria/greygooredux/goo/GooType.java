package com.dortaria.greygooredux.goo;

/** The kinds of goo the mod knows. */
public enum GooType {
    /**
     * Reordering these constants changes their ordinals.
     */
    GREY,
    VOID,
    PRISMATIC,
    WATER,
    LAVA
}
