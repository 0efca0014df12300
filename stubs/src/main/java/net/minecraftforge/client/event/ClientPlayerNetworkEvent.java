// Stand-in for net.minecraftforge.client.event.ClientPlayerNetworkEvent (Forge 47): the client's player joining
// or leaving a server.
package net.minecraftforge.client.event;

import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.eventbus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    private final LocalPlayer player;

    protected ClientPlayerNetworkEvent(LocalPlayer player) {
        this.player = player;
    }

    /** The player leaving (null when the client had none). */
    public LocalPlayer getPlayer() { return player; }

    /** Fired as the client leaves the game, before its level and player are cleared. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(LocalPlayer player) {
            super(player);
        }
    }
}
