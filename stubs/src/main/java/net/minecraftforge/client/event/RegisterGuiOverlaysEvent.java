// Stand-in for net.minecraftforge.client.event.RegisterGuiOverlaysEvent (Forge 47): the mod-bus event where a
// client adds HUD overlays, each under its mod's namespace, drawn in the order kept.
package net.minecraftforge.client.event;

import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    private final String namespace;
    private final Map<ResourceLocation, IGuiOverlay> overlays;

    /** Overlays registered go into the ordered map, named in the namespace of the mod being loaded. */
    public RegisterGuiOverlaysEvent(String namespace, Map<ResourceLocation, IGuiOverlay> overlays) {
        this.namespace = namespace;
        this.overlays = overlays;
    }

    /** Adds an overlay drawn after (above) every other one. */
    public void registerAboveAll(String id, IGuiOverlay overlay) {
        ResourceLocation key = new ResourceLocation(namespace, id);
        if (overlays.containsKey(key)) throw new IllegalArgumentException("Overlay already registered: " + key);
        overlays.put(key, overlay);
    }
}
