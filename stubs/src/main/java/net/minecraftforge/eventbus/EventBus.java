// Stand-in for the host class net.minecraftforge.eventbus.EventBus: the one event bus implementation.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    /**
     * One listener. {@code type} is null for a lambda whose event class was not given: such a listener is tried
     * on each new event class once, and a cast failure at the lambda boundary marks that class as not its own.
     */
    private static final class Listener {
        final Object owner;
        final EventPriority priority;
        final boolean receiveCanceled;
        final Class<?> type;
        final Consumer<Event> handler;
        final long order;
        final Set<Class<?>> notMine = ConcurrentHashMap.newKeySet();

        Listener(Object owner, EventPriority priority, boolean receiveCanceled, Class<?> type,
                Consumer<Event> handler, long order) {
            this.owner = owner;
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.type = type;
            this.handler = handler;
            this.order = order;
        }
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private long counter;

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        int found = 0;
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take one Event");
                }
                m.setAccessible(true);
                Object receiver = statics ? null : target;
                add(target, sub.priority(), sub.receiveCanceled(), m.getParameterTypes()[0], e -> invoke(m, receiver, e));
                found++;
            }
            if (statics) break;
        }
        if (found == 0 && !statics) {
            throw new IllegalArgumentException(cls.getName() + " has no @SubscribeEvent instance methods");
        }
    }

    private static void invoke(Method m, Object receiver, Event event) {
        try {
            m.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer) {
        // Forge works out the event class of such a lambda from its generic type when the lambda
        // is added. This stub passes a null type instead, so at each post the lambda is tried on
        // every new event class. Only a cast failure at the lambda boundary rules that class out.
        add(consumer, priority, receiveCancelled, null, (Consumer<Event>) consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
            Consumer<T> consumer) {
        add(consumer, priority, receiveCancelled, eventType, (Consumer<Event>) consumer);
    }

    private synchronized void add(Object owner, EventPriority priority, boolean receiveCanceled, Class<?> type,
            Consumer<Event> handler) {
        listeners.add(new Listener(owner, priority, receiveCanceled, type, handler, counter++));
    }

    @Override
    public void unregister(Object target) {
        listeners.removeIf(l -> l.owner == target);
    }

    @Override
    public boolean post(Event event) {
        List<Listener> ordered = new ArrayList<>(listeners);
        Collections.sort(ordered, (a, b) -> a.priority != b.priority
                ? a.priority.compareTo(b.priority) : Long.compare(a.order, b.order));
        Class<?> eventClass = event.getClass();
        for (Listener l : ordered) {
            if (event.isCanceled() && !l.receiveCanceled) continue;
            if (l.type != null) {
                if (l.type.isInstance(event)) l.handler.accept(event);
            } else if (!l.notMine.contains(eventClass)) {
                tryUntyped(l, event);
            }
        }
        return event.isCancelable() && event.isCanceled();
    }

    /** Lambda frames are hidden from stack traces, so a cast failure at the lambda boundary shows this method on top. */
    private static void tryUntyped(Listener l, Event event) {
        try {
            l.handler.accept(event);
        } catch (ClassCastException e) {
            StackTraceElement[] trace = e.getStackTrace();
            if (trace.length > 0 && trace[0].getClassName().equals(EventBus.class.getName())
                    && trace[0].getMethodName().equals("tryUntyped")) {
                l.notMine.add(event.getClass());
                return;
            }
            throw e;
        }
    }
}
