// Stand-in for the host class net.minecraft.client.Options: holds only what this mod calls.
package net.minecraft.client;

public class Options {
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("options.particles", ParticleStatus.ALL);
    // GLFW key 69 is E, the game's default inventory key.
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", 69, "key.categories.inventory");

    public OptionInstance<ParticleStatus> m_231929_() {
        return particles;
    }
}
