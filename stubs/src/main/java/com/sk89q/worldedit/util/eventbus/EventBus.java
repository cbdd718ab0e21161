// Stand-in for WorldEdit's EventBus (not served here): calls each registered object's @Subscribe methods whose parameter accepts the posted event.
package com.sk89q.worldedit.util.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventBus {
    private record Handler(Object target, Method method) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void register(Object listener) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method));
            }
        }
    }

    public void unregister(Object listener) {
        handlers.removeIf(h -> h.target() == listener);
    }

    public void post(Object event) {
        // Handlers run in registration order; WorldEdit orders them by @Subscribe priority.
        for (Handler h : handlers) {
            if (h.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    h.method().invoke(h.target(), event);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    // WorldEdit logs a handler's exception and carries on instead.
                    throw new RuntimeException(e.getCause());
                }
            }
        }
    }
}
