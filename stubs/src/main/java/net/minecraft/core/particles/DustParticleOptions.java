// Stand-in for net.minecraft.core.particles.DustParticleOptions (Minecraft 1.20.1): coloured dust.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public record DustParticleOptions(Vector3f color, float scale) implements ParticleOptions {
    @Override
    public String name() { return "dust"; }
}
