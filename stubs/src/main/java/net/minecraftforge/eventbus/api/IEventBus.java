// Stand-in for the loader's event bus: listeners by event type, static @SubscribeEvent methods, posting.
package net.minecraftforge.eventbus.api;

import java.io.Serializable;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class IEventBus {
    /** A consumer the compiler keeps serializable, so its event type can be read back. */
    public interface EventListener<T extends Event> extends Consumer<T>, Serializable {
    }

    private record Listener(Class<?> type, Consumer<Event> handler) {
    }

    private final List<Listener> listeners = new ArrayList<>();

    /** The listener's event type is read from its method's parameter. */
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventListener<T> listener) {
        addListener((Class<T>) eventType(listener), listener);
    }

    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Class<T> type, Consumer<T> listener) {
        listeners.add(new Listener(type, event -> listener.accept((T) event)));
    }

    /** Registers a class's static @SubscribeEvent methods by their parameter type. */
    public void register(Class<?> subscriber) {
        for (Method method : subscriber.getDeclaredMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())) {
                method.setAccessible(true);
                listeners.add(new Listener(method.getParameterTypes()[0], event -> {
                    try {
                        method.invoke(null, event);
                    } catch (ReflectiveOperationException exception) {
                        throw new IllegalStateException("Event handler failed: " + method, exception.getCause());
                    }
                }));
            }
        }
    }

    /** Hands the event to every listener of its type; true when it ends cancelled. */
    public boolean post(Event event) {
        // Listeners run in registration order and still run after one cancels, unlike Forge, which
        // orders by priority and skips cancelled events.
        for (Listener listener : List.copyOf(listeners)) {
            if (listener.type().isInstance(event)) {
                listener.handler().accept(event);
            }
        }
        return event.isCanceled();
    }

    private static Class<?> eventType(Serializable lambda) {
        try {
            Method writeReplace = lambda.getClass().getDeclaredMethod("writeReplace");
            writeReplace.setAccessible(true);
            SerializedLambda serialized = (SerializedLambda) writeReplace.invoke(lambda);
            String descriptor = serialized.getInstantiatedMethodType();
            String type = descriptor.substring(2, descriptor.indexOf(';')).replace('/', '.');
            return Class.forName(type, false, lambda.getClass().getClassLoader());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Cannot read the event type of " + lambda, exception);
        }
    }
}
