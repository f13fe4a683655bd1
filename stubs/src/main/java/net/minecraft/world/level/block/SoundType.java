// Stand-in for the host class net.minecraft.world.level.block.SoundType: holds only what this mod calls.
// Sounds are not played here, so a sound type keeps only its volume and pitch.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType f_56736_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56742_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56743_ = new SoundType(1.0F, 1.5F);
    public static final SoundType f_56744_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56745_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56750_ = new SoundType(0.3F, 1.0F);
    public static final SoundType f_56751_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_154654_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_222473_ = new SoundType(1.0F, 1.0F);
    public static final SoundType AMETHYST = f_154654_;
    public static final SoundType GLASS = f_56744_;
    public static final SoundType WOOL = f_56745_;
    public static final SoundType METAL = f_56743_;

    public SoundType(float volume, float pitch) {
    }
}
