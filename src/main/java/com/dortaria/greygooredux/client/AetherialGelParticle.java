/*
 * A client-side sprite particle that refreshes its sprite from the shared set on each update,
 * derives f_107230_ from how far its counter has run, scales f_107663_ down steadily and raises
 * its packed light to a floor. The nested Provider builds each particle with the sprite set it was
 * given.
 */
package com.dortaria.greygooredux.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

public final class AetherialGelParticle extends TextureSheetParticle {
    private final SpriteSet sprites;

    private AetherialGelParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z, xd, yd, zd);
        this.sprites = sprites;
        this.f_107225_ = 7 + this.f_107223_.m_188503_(4);
        this.f_107226_ = 0.0F;
        this.f_172258_ = 0.91F;
        this.f_107663_ = 0.28F + this.f_107223_.m_188501_() * 0.17F;
        this.f_107219_ = false;
        this.m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        if (!this.m_107276_()) return;
        this.m_108339_(this.sprites);
        float life = 1.0F - (float) this.f_107224_ / this.f_107225_;
        // life runs from 1 toward 0; scaling by 1.3 and clamping keeps the value in 0.18 to 0.94,
        // e.g. life 0.5 gives 0.65, 0.9 gives 0.94 and 0.1 gives 0.18.
        this.f_107230_ = Math.max(0.18F, Math.min(0.94F, life * 1.3F));
        // Scales by 0.985 per update, about 0.86 of the start after 10 updates.
        this.f_107663_ *= 0.985F;
    }

    // Keeps the block light at least 3 so the particle stays faintly visible in the dark.
    @Override
    protected int m_6355_(float partialTick) {
        int packed = super.m_6355_(partialTick);
        // Block light sits in bits 4 to 7 and sky light in bits 20 to 23; e.g. block 0, sky 15
        // becomes (3 << 4) | (15 << 20), and all other bits are dropped.
        int block = Math.max(3, (packed >> 4) & 0xF);
        int sky = (packed >> 20) & 0xF;
        return (block << 4) | (sky << 20);
    }

    @Override
    public ParticleRenderType m_7556_() { return ParticleRenderType.f_107431_; }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            return new AetherialGelParticle(level, x, y, z, xd, yd, zd, sprites);
        }
    }
}
