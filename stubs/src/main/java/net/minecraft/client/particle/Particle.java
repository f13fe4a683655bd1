// Stand-in for the host class net.minecraft.client.particle.Particle: holds only what this mod calls.
package net.minecraft.client.particle;

import java.util.Optional;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleGroup;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

// Position, motion, colour, size and age are kept and ticked for real; drawing is left to the render type (none here).
public abstract class Particle {
    protected final ClientLevel f_107208_;
    protected double f_107209_;
    protected double f_107210_;
    protected double f_107211_;
    protected double f_107212_;
    protected double f_107213_;
    protected double f_107214_;
    protected double f_107215_;
    protected double f_107216_;
    protected double f_107217_;
    private AABB bb;
    protected boolean f_107218_;
    protected boolean f_107219_ = true;
    protected boolean f_107220_;
    protected float f_107221_ = 0.6F;
    protected float f_107222_ = 1.8F;
    protected final RandomSource f_107223_ = RandomSource.m_216327_();
    protected int f_107224_;
    protected int f_107225_;
    protected float f_107226_;
    protected float f_107227_ = 1.0F;
    protected float f_107228_ = 1.0F;
    protected float f_107229_ = 1.0F;
    protected float f_107230_ = 1.0F;
    protected float f_172258_ = 0.98F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.f_107208_ = level;
        m_107250_(0.2F, 0.2F);
        m_107264_(x, y, z);
        this.f_107209_ = x;
        this.f_107210_ = y;
        this.f_107211_ = z;
        // A short life of 4 to 40 ticks unless the particle sets its own.
        this.f_107225_ = 4 + f_107223_.m_188503_(37);
    }

    public Particle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        this(level, x, y, z);
        this.f_107215_ = xSpeed;
        this.f_107216_ = ySpeed;
        this.f_107217_ = zSpeed;
    }

    public Particle m_6569_(float scale) {
        m_107250_(0.2F * scale, 0.2F * scale);
        return this;
    }

    public void m_172260_(double xSpeed, double ySpeed, double zSpeed) {
        this.f_107215_ = xSpeed;
        this.f_107216_ = ySpeed;
        this.f_107217_ = zSpeed;
    }

    public void m_107253_(float red, float green, float blue) {
        this.f_107227_ = red;
        this.f_107228_ = green;
        this.f_107229_ = blue;
    }

    public void m_107257_(int lifetime) {
        this.f_107225_ = lifetime;
    }

    // One tick: remember the old position, age out at the lifetime, else fall with gravity, move and slow by friction.
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        if (this.f_107224_++ >= this.f_107225_) {
            m_107274_();
            return;
        }
        this.f_107216_ -= 0.04D * this.f_107226_;
        m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
        this.f_107215_ *= this.f_172258_;
        this.f_107216_ *= this.f_172258_;
        this.f_107217_ *= this.f_172258_;
        if (this.f_107218_) {
            this.f_107215_ *= 0.7F;
            this.f_107217_ *= 0.7F;
        }
    }

    public abstract ParticleRenderType m_7556_();

    public void m_107274_() {
        this.f_107220_ = true;
    }

    protected void m_107250_(float width, float height) {
        if (width != this.f_107221_ || height != this.f_107222_) {
            this.f_107221_ = width;
            this.f_107222_ = height;
            if (bb != null) {
                m_107264_(f_107212_, f_107213_, f_107214_);
            }
        }
    }

    public void m_107264_(double x, double y, double z) {
        this.f_107212_ = x;
        this.f_107213_ = y;
        this.f_107214_ = z;
        float half = this.f_107221_ / 2.0F;
        this.bb = new AABB(x - half, y, z - half, x + half, y + this.f_107222_, z + half);
    }

    // Without full collision physics: a particle with physics stops short of a cell whose block has a collision
    // shape, and is on the ground when that stopped a downward move.
    public void m_6257_(double dx, double dy, double dz) {
        double nx = f_107212_ + dx;
        double ny = f_107213_ + dy;
        double nz = f_107214_ + dz;
        if (this.f_107219_ && f_107208_ != null && (dx != 0.0D || dy != 0.0D || dz != 0.0D)) {
            BlockPos target = BlockPos.m_274561_(nx, ny, nz);
            if (!f_107208_.m_8055_(target).m_60812_(f_107208_, target).m_83281_()) {
                this.f_107218_ = dy < 0.0D;
                if (dy != 0.0D) {
                    this.f_107216_ = 0.0D;
                }
                return;
            }
        }
        this.f_107218_ = false;
        m_107264_(nx, ny, nz);
    }

    // No light engine runs here: every particle reads as unlit.
    protected int m_6355_(float partialTick) {
        return 0;
    }

    public boolean m_107276_() {
        return !this.f_107220_;
    }

    public Optional<ParticleGroup> m_142654_() {
        return Optional.empty();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", Pos (" + f_107212_ + "," + f_107213_ + "," + f_107214_ + "), RGBA ("
                + f_107227_ + "," + f_107228_ + "," + f_107229_ + "," + f_107230_ + "), Age " + f_107224_;
    }
}
