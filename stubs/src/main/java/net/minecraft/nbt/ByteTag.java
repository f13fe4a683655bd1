// Stand-in for the host class net.minecraft.nbt.ByteTag: holds only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte value;

    public static final ByteTag f_128259_ = new ByteTag((byte) 0);
    public static final ByteTag f_128260_ = new ByteTag((byte) 1);

    public static ByteTag m_128273_(boolean value) {
        return value ? f_128260_ : f_128259_;
    }

    ByteTag(byte value) {
        this.value = value;
    }

    public static ByteTag m_128266_(byte value) {
        return new ByteTag(value);
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeByte(value);
    }

    @Override
    public byte m_7060_() {
        return TAG_BYTE;
    }

    @Override
    public ByteTag m_6426_() {
        return this;
    }

    @Override
    public Number m_8103_() {
        return value;
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
