// Stand-in for net.minecraftforge.eventbus.api.IEventBus (Forge 47): an event bus.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Registers the @SubscribeEvent methods of a class (static ones) or an object (instance ones). */
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> type, Consumer<T> consumer);

    /** Sends the event to its listeners; answers whether it ended cancelled. */
    boolean post(Event event);
}
