// Stand-in for the host class net.minecraft.world.Clearable: holds only what this mod calls.
package net.minecraft.world;

public interface Clearable {
    void m_6211_();

    static void m_18908_(Object object) {
        if (object instanceof Clearable clearable) clearable.m_6211_();
    }
}
