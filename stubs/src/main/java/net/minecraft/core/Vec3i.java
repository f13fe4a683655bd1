// Stand-in for the host class net.minecraft.core.Vec3i: holds only what this mod calls.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int m_123341_() {
        return x;
    }

    public int m_123342_() {
        return y;
    }

    public int m_123343_() {
        return z;
    }

    public int getX() {
        return m_123341_();
    }

    public int getY() {
        return m_123342_();
    }

    public int getZ() {
        return m_123343_();
    }

    protected Vec3i m_142451_(int x) {
        this.x = x;
        return this;
    }

    protected Vec3i m_142448_(int y) {
        this.y = y;
        return this;
    }

    protected Vec3i m_142443_(int z) {
        this.z = z;
        return this;
    }

    public Vec3i m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(x + dx, y + dy, z + dz);
    }

    public Vec3i m_121955_(Vec3i other) {
        return m_7918_(other.m_123341_(), other.m_123342_(), other.m_123343_());
    }

    public Vec3i m_7494_() {
        return m_6630_(1);
    }

    public Vec3i m_6630_(int n) {
        return m_5484_(Direction.UP, n);
    }

    public Vec3i m_7495_() {
        return m_6625_(1);
    }

    public Vec3i m_6625_(int n) {
        return m_5484_(Direction.DOWN, n);
    }

    public Vec3i m_121945_(Direction dir) {
        return m_5484_(dir, 1);
    }

    public Vec3i m_5484_(Direction dir, int n) {
        return n == 0 ? this : new Vec3i(x + dir.m_122429_() * n, y + dir.m_122430_() * n, z + dir.m_122431_() * n);
    }

    public double m_123331_(Vec3i other) {
        return m_203202_(other.m_123341_(), other.m_123342_(), other.m_123343_());
    }

    public double m_203202_(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public String m_123344_() {
        return x + ", " + y + ", " + z;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Vec3i other)) {
            return false;
        }
        return x == other.m_123341_() && y == other.m_123342_() && z == other.m_123343_();
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public int compareTo(Vec3i other) {
        if (y != other.m_123342_()) {
            return Integer.compare(y, other.m_123342_());
        }
        if (z != other.m_123343_()) {
            return Integer.compare(z, other.m_123343_());
        }
        return Integer.compare(x, other.m_123341_());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
