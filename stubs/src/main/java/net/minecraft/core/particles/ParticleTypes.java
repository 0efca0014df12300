// Stand-in for net.minecraft.core.particles.ParticleTypes (Minecraft 1.20.1): the particles the mod sends.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType f_123744_ = new SimpleParticleType("flame");
    public static final SimpleParticleType f_123747_ = new SimpleParticleType("flash");
    public static final SimpleParticleType f_123760_ = new SimpleParticleType("portal");
    public static final SimpleParticleType f_123762_ = new SimpleParticleType("smoke");
    public static final SimpleParticleType f_123777_ = new SimpleParticleType("campfire_cosy_smoke");
    public static final SimpleParticleType f_123812_ = new SimpleParticleType("explosion_emitter");
    public static final SimpleParticleType f_123813_ = new SimpleParticleType("explosion");

    private ParticleTypes() {
    }
}
