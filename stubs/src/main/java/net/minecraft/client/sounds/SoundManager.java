// Stand-in for net.minecraft.client.sounds.SoundManager (Minecraft 1.20.1): the client's sounds, with no device:
// keeps the playing instances, ticks the tickable ones each client tick (dropping those that stop), applies
// category volumes, and records what was played and stopped. Without audio data a one-shot that is neither
// looping nor tickable ends at the next tick; the others play until stopped. A sound's event is looked up in the
// sounds.json of the loaded namespaces, as the client does; one that none defines is not played, with a warning.
// The game's own events (namespace minecraft) are taken as defined, as the game's assets, not carried here, define them.
package net.minecraft.client.sounds;

import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.SoundSource;
import org.slf4j.Logger;

public class SoundManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Options options;
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);
    private final Set<SoundInstance> active = new LinkedHashSet<>();
    private final List<Played> played = new ArrayList<>();
    private final List<Stopped> stopped = new ArrayList<>();
    private final Set<ResourceLocation> warned = new HashSet<>();
    private Set<ResourceLocation> events;
    private long ticks;

    /** A sound started, with its values at the start. */
    public record Played(long tick, SoundInstance instance, ResourceLocation sound, SoundSource source, float volume,
                         float pitch, double x, double y, double z, boolean looping) {
    }

    /** A playing sound stopped before its end. */
    public record Stopped(long tick, SoundInstance instance, ResourceLocation sound) {
    }

    public SoundManager(Options options) {
        this.options = options;
    }

    /** Starts a sound unless it already plays, or its volume is zero and it may not start silent. */
    public void m_120367_(SoundInstance sound) {
        if (active.contains(sound) || !sound.canPlaySound()) return;
        if (!defined(sound.getLocation())) {
            if (warned.add(sound.getLocation())) LOGGER.warn("Unable to play unknown soundEvent: {}", sound.getLocation());
            return;
        }
        if (categoryVolume(sound) <= 0.0F && !sound.canStartSilent()) return;
        active.add(sound);
        // The pitch is recorded as given; the game plays it clamped to 0.5..2.
        played.add(new Played(ticks, sound, sound.getLocation(), sound.getSource(), sound.getVolume(), sound.getPitch(),
                sound.getX(), sound.getY(), sound.getZ(), sound.isLooping()));
    }

    private boolean defined(ResourceLocation event) {
        if (event.m_135827_().equals("minecraft")) return true;
        if (events == null) events = events();
        return events.contains(event);
    }

    /** The events that the sounds.json files of the loaded namespaces define. */
    private static Set<ResourceLocation> events() {
        Set<ResourceLocation> events = new HashSet<>();
        ResourceManager.eachJson("assets", "sounds.json", (namespace, file) -> {
            for (String name : file.keySet()) events.add(new ResourceLocation(namespace, name));
        });
        return events;
    }

    /** Sets a category's volume; sounds of a category set to zero stop (the master volume only mutes). */
    public void m_120358_(SoundSource source, float volume) {
        volumes.put(source, volume);
        if (source != SoundSource.MASTER && volume <= 0.0F)
            for (SoundInstance sound : List.copyOf(active)) if (sound.getSource() == source) stop(sound);
    }

    /** One client tick: tickable sounds update and those that stopped are dropped; finished one-shots end. */
    public void tick() {
        ticks++;
        for (SoundInstance sound : List.copyOf(active)) {
            if (!active.contains(sound)) continue;
            if (sound instanceof TickableSoundInstance tickable) {
                if (!tickable.canPlaySound()) {
                    stop(sound);
                    continue;
                }
                tickable.m_7788_();
                if (tickable.m_7801_()) {
                    stop(sound);
                    continue;
                }
            }
            if (volume(sound.getSource()) <= 0.0F) stop(sound);
            else if (!(sound instanceof TickableSoundInstance) && !sound.isLooping()) end(sound);
        }
    }

    public void stop(SoundInstance sound) {
        if (end(sound)) stopped.add(new Stopped(ticks, sound, sound.getLocation()));
    }

    public void stopAll() {
        for (SoundInstance sound : List.copyOf(active)) stop(sound);
    }

    private boolean end(SoundInstance sound) { return active.remove(sound); }

    public boolean isActive(SoundInstance sound) { return active.contains(sound); }

    /** The playing sounds, oldest first. */
    public List<SoundInstance> playing() { return List.copyOf(active); }

    public List<Played> played() { return List.copyOf(played); }

    public List<Stopped> stopped() { return List.copyOf(stopped); }

    /** A category's volume: the one last set here, else the option. */
    public float volume(SoundSource source) {
        Float set = volumes.get(source);
        return set != null ? set : options.m_92147_(source);
    }

    private float categoryVolume(SoundInstance sound) {
        float category = sound.getSource() == SoundSource.MASTER ? 1.0F : volume(sound.getSource());
        return Math.max(0.0F, Math.min(1.0F, sound.getVolume() * category));
    }

    /** The loudness a sound is heard at now: its volume times its category's, then the master volume. */
    public float heardVolume(SoundInstance sound) { return categoryVolume(sound) * volume(SoundSource.MASTER); }

    public long ticks() { return ticks; }
}
