// Stand-in for the host class net.minecraft.client.particle.ParticleEngine: holds only what this mod calls.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

// Providers registered per particle type create the particles, which are kept and ticked; drawing is not done here.
public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();

    // Sprite sheets are assets not loaded here, so the sprite set hands out no sprite.
    public <T extends ParticleOptions> void m_107378_(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        providers.put(type, registration.m_107419_(new SpriteSet() {
            @Override
            public TextureAtlasSprite m_5819_(int age, int lifetime) {
                return null;
            }

            @Override
            public TextureAtlasSprite m_213979_(RandomSource random) {
                return null;
            }
        }));
    }

    public Particle m_107370_(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        Particle particle = make(options, x, y, z, xSpeed, ySpeed, zSpeed);
        if (particle != null) {
            m_107344_(particle);
        }
        return particle;
    }

    @SuppressWarnings("unchecked")
    private <T extends ParticleOptions> Particle make(T options, double x, double y, double z,
            double xSpeed, double ySpeed, double zSpeed) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.m_6012_());
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return null;
        }
        if (provider == null) {
            // The game brings a provider for each of its own types; here a vanilla type gets a plain particle.
            ResourceLocation id = BuiltInRegistries.f_257034_.m_7981_(options.m_6012_());
            return id == null || !"minecraft".equals(id.m_135827_()) ? null
                    : new TextureSheetParticle(level, x, y, z, xSpeed, ySpeed, zSpeed) {
                        @Override
                        public ParticleRenderType m_7556_() {
                            return ParticleRenderType.f_107431_;
                        }
                    };
        }
        return provider.m_6966_(options, level, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    public void m_107344_(Particle particle) {
        particles.add(particle);
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> m_107419_(SpriteSet sprites);
    }
}
