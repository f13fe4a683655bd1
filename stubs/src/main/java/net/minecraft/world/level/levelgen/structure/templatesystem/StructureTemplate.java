// Stand-in for the host class net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate: holds only what this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

/** A structure template as its NBT holds it: size, palette(s), blocks (pos, state index, nbt) and entities. */
public class StructureTemplate {
    private CompoundTag data = new CompoundTag();

    public void m_248062_(HolderGetter<Block> blocks, CompoundTag tag) {
        this.data = tag.m_6426_();
        ListTag sizeTag = tag.m_128437_("size", Tag.TAG_INT);
    }

    /** Copies the template's NBT into tag and returns it. */
    public CompoundTag m_74618_(CompoundTag tag) {
        CompoundTag copy = data.m_6426_();
        for (String key : copy.m_128431_()) {
            tag.m_128365_(key, copy.m_128423_(key));
        }
        return tag;
    }

    public static BlockPos m_74563_(StructurePlaceSettings settings, BlockPos pos) {
        return m_74593_(pos, settings.m_74401_(), settings.m_74404_(), settings.m_74407_());
    }

    /** Mirrors the cell, then turns it about the pivot cell. */
    public static BlockPos m_74593_(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.m_123341_();
        int z = pos.m_123343_();
        if (mirror == Mirror.LEFT_RIGHT) {
            z = -z;
        } else if (mirror == Mirror.FRONT_BACK) {
            x = -x;
        }
        int dx = x - pivot.m_123341_();
        int dz = z - pivot.m_123343_();
        int rx;
        int rz;
        switch (rotation) {
            case CLOCKWISE_90 -> {
                rx = -dz;
                rz = dx;
            }
            case CLOCKWISE_180 -> {
                rx = -dx;
                rz = -dz;
            }
            case COUNTERCLOCKWISE_90 -> {
                rx = dz;
                rz = -dx;
            }
            default -> {
                rx = dx;
                rz = dz;
            }
        }
        return new BlockPos(pivot.m_123341_() + rx, pos.m_123342_(), pivot.m_123343_() + rz);
    }

    /** Mirrors the point within its cell grid, then turns it about the centre of the pivot cell. */
    public static Vec3 m_74578_(Vec3 point, Mirror mirror, Rotation rotation, BlockPos pivot) {
        double x = point.f_82479_;
        double z = point.f_82481_;
        if (mirror == Mirror.LEFT_RIGHT) {
            z = 1.0 - z;
        } else if (mirror == Mirror.FRONT_BACK) {
            x = 1.0 - x;
        }
        double cx = pivot.m_123341_() + 0.5;
        double cz = pivot.m_123343_() + 0.5;
        double dx = x - cx;
        double dz = z - cz;
        double rx;
        double rz;
        switch (rotation) {
            case CLOCKWISE_90 -> {
                rx = -dz;
                rz = dx;
            }
            case CLOCKWISE_180 -> {
                rx = -dx;
                rz = -dz;
            }
            case COUNTERCLOCKWISE_90 -> {
                rx = dz;
                rz = -dx;
            }
            default -> {
                rx = dx;
                rz = dz;
            }
        }
        return new Vec3(cx + rx, point.f_82480_, cz + rz);
    }

}
