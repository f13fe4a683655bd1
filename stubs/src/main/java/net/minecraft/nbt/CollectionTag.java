// Stand-in for the host class net.minecraft.nbt.CollectionTag: holds only what this mod calls.
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
    public abstract byte m_7264_();
}
