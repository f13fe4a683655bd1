// Stand-in for the host class net.minecraft.nbt.NumericTag: holds only what this mod calls.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    protected NumericTag() {
    }

    // Each conversion narrows the tag's own value as a Java cast does.
    public long m_7046_() {
        return m_8103_().longValue();
    }

    public int m_7047_() {
        return m_8103_().intValue();
    }

    public short m_7053_() {
        return m_8103_().shortValue();
    }

    public byte m_7063_() {
        return m_8103_().byteValue();
    }

    public double m_7061_() {
        return m_8103_().doubleValue();
    }

    public float m_7057_() {
        return m_8103_().floatValue();
    }

    public abstract Number m_8103_();

    // Tags of one type with equal values are equal; floating values compare as Float/Double.equals does.
    @Override
    public boolean equals(Object o) {
        return this == o || o != null && o.getClass() == getClass() && m_8103_().equals(((NumericTag) o).m_8103_());
    }

    @Override
    public int hashCode() {
        return m_8103_().hashCode();
    }

    @Override
    public String m_7916_() {
        return toString();
    }
}
