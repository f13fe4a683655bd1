// Stand-in for the host class net.minecraft.world.level.border.WorldBorder: holds only what this mod calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    public static final double f_156092_ = 5.9999968E7;
    private double centerX;
    private double centerZ;
    /**
     * With no setters in this stub, the center stays at 0, 0 and the size stays at f_156092_, so
     * the bounds are always ±2.9999984E7. The game's border can be moved, resized and shrunk over
     * time.
     */
    private double size = f_156092_;

    public boolean m_61937_(BlockPos pos) {
        return pos.m_123341_() + 1 > m_61955_() && pos.m_123341_() < m_61957_()
                && pos.m_123343_() + 1 > m_61956_() && pos.m_123343_() < m_61958_();
    }

    public boolean m_156093_(double x, double z) {
        return x >= m_61955_() && x < m_61957_() && z >= m_61956_() && z < m_61958_();
    }

    public boolean m_61935_(AABB box) {
        return box.f_82291_ > m_61955_() && box.f_82288_ < m_61957_()
                && box.f_82293_ > m_61956_() && box.f_82290_ < m_61958_();
    }

    public BlockPos m_187569_(double x, double y, double z) {
        double cx = Math.max(m_61955_(), Math.min(m_61957_() - 1.0, x));
        double cz = Math.max(m_61956_(), Math.min(m_61958_() - 1.0, z));
        return new BlockPos((int) Math.floor(cx), (int) Math.floor(y), (int) Math.floor(cz));
    }

    public double m_61955_() {
        return Math.max(centerX - size / 2.0, -2.9999984E7);
    }

    public double m_61956_() {
        return Math.max(centerZ - size / 2.0, -2.9999984E7);
    }

    public double m_61957_() {
        return Math.min(centerX + size / 2.0, 2.9999984E7);
    }

    public double m_61958_() {
        return Math.min(centerZ + size / 2.0, 2.9999984E7);
    }

    public double m_61959_() {
        return size;
    }

    public double m_6347_() {
        return centerX;
    }

    public double m_6345_() {
        return centerZ;
    }

}
