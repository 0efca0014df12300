// Stand-in for net.minecraftforge.event.AttachCapabilitiesEvent (Forge 47): fired when an entity is built, so
// mods can attach their data to it.
package net.minecraftforge.event;

import java.util.Map;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.eventbus.api.Event;

public class AttachCapabilitiesEvent<T> extends Event {
    private final T object;
    private final Map<Capability<?>, Object> capabilities;

    public AttachCapabilitiesEvent(T object, Map<Capability<?>, Object> capabilities) {
        this.object = object;
        this.capabilities = capabilities;
    }

    public T getObject() { return object; }

    /**
     * Forge's version takes a ResourceLocation key and a provider, and rejects duplicate keys
     * instead.
     */
    public <C> void addCapability(Capability<C> capability, C value) {
        if (capabilities.putIfAbsent(capability, value) != null)
            throw new IllegalStateException("Duplicate capability " + capability + " on " + object);
    }
}
