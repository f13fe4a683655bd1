// Stand-in for the host class net.minecraft.nbt.FloatTag: holds only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float value;

    FloatTag(float value) {
        this.value = value;
    }

    public static FloatTag m_128566_(float value) {
        return new FloatTag(value);
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeFloat(value);
    }

    @Override
    public byte m_7060_() {
        return TAG_FLOAT;
    }

    @Override
    public FloatTag m_6426_() {
        return this;
    }

    @Override
    public Number m_8103_() {
        return value;
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
