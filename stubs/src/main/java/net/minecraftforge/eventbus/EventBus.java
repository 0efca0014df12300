// Stand-in for net.minecraftforge.eventbus.EventBus (Forge 47): dispatches events to listeners by
// priority, skipping cancelled events for listeners that do not receive them.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private final List<Listener> listeners = new ArrayList<>();
    private long order;

    private record Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> call,
                            long order, Map<Class<?>, Boolean> accepts) {
    }

    @Override
    public synchronized void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> owner = statics ? (Class<?>) target : target.getClass();
        for (Method method : owner.getMethods()) {
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            if (annotation == null || Modifier.isStatic(method.getModifiers()) != statics) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0]))
                throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but takes no single Event");
            Object receiver = statics ? null : target;
            add(annotation.priority(), annotation.receiveCanceled(), params[0], event -> {
                try {
                    method.invoke(receiver, event);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException r) throw r;
                    if (e.getCause() instanceof Error r) throw r;
                    throw new IllegalStateException(e.getCause());
                }
            });
        }
    }

    /**
     * The event type of a plain lambda listener is not written anywhere the stand-in can read, so
     * it is learnt from the first events offered: the lambda's own argument cast refuses events of
     * other types, and that answer is kept per event class.
     */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void addListener(Consumer<T> consumer) {
        // Forge resolves the lambda's event type from its class when the listener is added; this
        // stub stores no type, so post offers it every event and learns, per event class, from the
        // cast.
        add(EventPriority.NORMAL, false, null, (Consumer<Event>) consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> type,
                                                        Consumer<T> consumer) {
        add(priority, receiveCancelled, type, (Consumer<Event>) consumer);
    }

    private void add(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> call) {
        listeners.add(new Listener(priority, receiveCanceled, type, call, order++, new ConcurrentHashMap<>()));
        listeners.sort(Comparator.comparing(Listener::priority).thenComparingLong(Listener::order));
    }

    @Override
    public boolean post(Event event) {
        List<Listener> snapshot;
        synchronized (this) {
            snapshot = List.copyOf(listeners);
        }
        for (Listener listener : snapshot) {
            if (listener.type != null && !listener.type.isInstance(event)) continue;
            if (event.isCanceled() && !listener.receiveCanceled) continue;
            if (listener.type != null) {
                listener.call.accept(event);
                continue;
            }
            Boolean accepts = listener.accepts.get(event.getClass());
            if (accepts == Boolean.FALSE) continue;
            try {
                listener.call.accept(event);
                listener.accepts.put(event.getClass(), true);
            } catch (ClassCastException e) {
                // A cast failure for a class already accepted, or one thrown from inside the
                // listener's body, belongs to the listener and propagates; only a first refusal at
                // the lambda's own cast marks the class as not accepted.
                if (accepts != null || !refusedByLambda(e)) throw e;
                listener.accepts.put(event.getClass(), false);
            }
        }
        return event.isCancelable() && event.isCanceled();
    }

    /**
     * The cast failed in the lambda's own frame (hidden on Java 17, so the top visible frame is this
     * bus's post), not inside the listener's body.
     */
    private static boolean refusedByLambda(ClassCastException e) {
        StackTraceElement[] trace = e.getStackTrace();
        if (trace.length == 0) return false;
        StackTraceElement top = trace[0];
        return top.getClassName().contains("$$Lambda")
                || top.getClassName().equals(EventBus.class.getName()) && top.getMethodName().equals("post");
    }
}
