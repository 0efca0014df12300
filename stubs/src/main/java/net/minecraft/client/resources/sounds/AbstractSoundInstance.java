// Stand-in for net.minecraft.client.resources.sounds.AbstractSoundInstance (Minecraft 1.20.1): a sound instance
// whose volume, pitch, position, looping and delay live in fields subclasses set.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final ResourceLocation location;
    protected final SoundSource source;
    protected final RandomSource random;
    protected float f_119573_ = 1.0F;
    protected float f_119574_ = 1.0F;
    protected double f_119575_;
    protected double f_119576_;
    protected double f_119577_;
    protected boolean f_119578_;
    protected int f_119579_;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;
    protected boolean relative;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this(sound.m_11660_(), source, random);
    }

    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) {
        this.location = location;
        this.source = source;
        this.random = random;
    }

    @Override
    public ResourceLocation getLocation() { return location; }

    @Override
    public SoundSource getSource() { return source; }

    @Override
    public boolean isLooping() { return f_119578_; }

    @Override
    public boolean isRelative() { return relative; }

    @Override
    public int getDelay() { return f_119579_; }

    /**
     * Volume and pitch return the bare fields here. Vanilla multiplies each by a value sampled
     * from the resolved sound's definition.
     */
    @Override
    public float getVolume() { return f_119573_; }

    @Override
    public float getPitch() { return f_119574_; }

    @Override
    public double getX() { return f_119575_; }

    @Override
    public double getY() { return f_119576_; }

    @Override
    public double getZ() { return f_119577_; }

    @Override
    public SoundInstance.Attenuation getAttenuation() { return attenuation; }

    @Override
    public String toString() { return "SoundInstance[" + location + "]"; }
}
