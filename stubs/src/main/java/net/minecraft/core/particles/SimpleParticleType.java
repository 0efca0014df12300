// Stand-in for net.minecraft.core.particles.SimpleParticleType (Minecraft 1.20.1): a particle without options.
package net.minecraft.core.particles;

public record SimpleParticleType(String name) implements ParticleOptions {
}
