// Stand-in for the host class net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings: holds only what this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public class StructurePlaceSettings {
    /**
     * Mirror and pivot have no setters in this stub, so they stay at none and the origin, unlike
     * the game's class.
     */
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;
    private BlockPos rotationPivot = BlockPos.f_121853_;

    public StructurePlaceSettings m_74379_(Rotation rotation) {
        this.rotation = rotation;
        return this;
    }

    public Mirror m_74401_() {
        return mirror;
    }

    public Rotation m_74404_() {
        return rotation;
    }

    public BlockPos m_74407_() {
        return rotationPivot;
    }
}
