// Stand-in for the host interface net.minecraft.util.StringRepresentable: holds only what this mod calls.
package net.minecraft.util;

public interface StringRepresentable {
    String m_7912_();
}
