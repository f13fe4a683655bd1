// Stand-in for the host class net.minecraft.network.FriendlyByteBuf: a growable byte buffer; holds only what this mod calls.
package net.minecraft.network;

import java.util.Arrays;
import net.minecraft.core.BlockPos;

public class FriendlyByteBuf {
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    /**
     * The buffer starts empty on its own 64-byte array, which grows to at least double its size
     * when a write needs more room; the game's class has no no-argument constructor and instead
     * wraps a Netty ByteBuf passed to its constructor.
     */
    public FriendlyByteBuf() {
        this.data = new byte[64];
    }

    private void ensureWritable(int count) {
        if (writerIndex + count > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + count));
        }
    }

    private void checkReadable(int count) {
        if (readerIndex + count > writerIndex) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + count
                    + ") exceeds writerIndex(" + writerIndex + ")");
        }
    }

    public FriendlyByteBuf writeByte(int value) {
        ensureWritable(1);
        data[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        checkReadable(1);
        return data[readerIndex++];
    }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        ensureWritable(bytes.length);
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
        return this;
    }

    public FriendlyByteBuf readBytes(byte[] target) {
        checkReadable(target.length);
        System.arraycopy(data, readerIndex, target, 0, target.length);
        readerIndex += target.length;
        return this;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public FriendlyByteBuf writeShort(int value) {
        writeByte(value >> 8);
        return writeByte(value);
    }

    public short readShort() {
        return (short) ((readByte() & 0xFF) << 8 | readByte() & 0xFF);
    }

    public FriendlyByteBuf writeInt(int value) {
        writeShort(value >> 16);
        return writeShort(value);
    }

    public int readInt() {
        return (readShort() & 0xFFFF) << 16 | readShort() & 0xFFFF;
    }

    public FriendlyByteBuf writeLong(long value) {
        writeInt((int) (value >> 32));
        return writeInt((int) value);
    }

    public long readLong() {
        return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL;
    }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) {
                throw new RuntimeException("VarInt too big");
            }
        } while ((b & 128) != 0);
        return value;
    }

    public FriendlyByteBuf m_130064_(BlockPos pos) {
        return writeLong(pos.m_121878_());
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        return m_130064_(pos);
    }

    public BlockPos m_130135_() {
        return BlockPos.m_122022_(readLong());
    }

    public BlockPos readBlockPos() {
        return m_130135_();
    }

    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return m_130130_(value.ordinal());
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return m_130068_(value);
    }

    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        return type.getEnumConstants()[m_130242_()];
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return m_130066_(type);
    }
}
