// Stand-in for the host enum net.minecraft.world.level.block.state.properties.DoorHingeSide: holds only what this mod calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum DoorHingeSide implements StringRepresentable {
    LEFT("left"),
    RIGHT("right");

    private final String name;

    DoorHingeSide(String name) {
        this.name = name;
    }

    @Override
    public String m_7912_() {
        return name;
    }
}
