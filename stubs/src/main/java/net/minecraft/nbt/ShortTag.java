// Stand-in for the host class net.minecraft.nbt.ShortTag: holds only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short value;

    ShortTag(short value) {
        this.value = value;
    }

    public static ShortTag m_129258_(short value) {
        return new ShortTag(value);
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeShort(value);
    }

    @Override
    public byte m_7060_() {
        return TAG_SHORT;
    }

    @Override
    public ShortTag m_6426_() {
        return this;
    }

    @Override
    public Number m_8103_() {
        return value;
    }

    @Override
    public String toString() {
        return value + "s";
    }
}
