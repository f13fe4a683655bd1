// Stand-in for the host class net.minecraft.nbt.LongTag: holds only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long value;

    LongTag(long value) {
        this.value = value;
    }

    public static LongTag m_128882_(long value) {
        return new LongTag(value);
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeLong(value);
    }

    @Override
    public byte m_7060_() {
        return TAG_LONG;
    }

    @Override
    public LongTag m_6426_() {
        return this;
    }

    @Override
    public Number m_8103_() {
        return value;
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
