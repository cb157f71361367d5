// Stand-in for Forge Mod Loader 1.7.10 (host, not served by any registry): calls each registered
// @SubscribeEvent method whose one parameter takes the posted event, highest priority first; a
// cancelled event reaches only the handlers that ask for cancelled ones.
package cpw.mods.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EventBus {
    private final List<Object[]> handlers = new ArrayList<Object[]>();

    /**
     * FML ignores a second register of the same object and throws for a handler not taking exactly
     * one Event; this adds duplicates and skips or accepts such methods.
     */
    public synchronized void register(Object target) {
        for (Method method : target.getClass().getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterTypes().length == 1) {
                handlers.add(new Object[] {target, method});
            }
        }
    }

    public synchronized void unregister(Object target) {
        for (int i = handlers.size() - 1; i >= 0; i--) {
            if (handlers.get(i)[0] == target) {
                handlers.remove(i);
            }
        }
    }

    /** Returns whether the event ended up cancelled. */
    public boolean post(Event event) {
        List<Object[]> matching = new ArrayList<Object[]>();
        synchronized (this) {
            for (Object[] handler : handlers) {
                if (((Method) handler[1]).getParameterTypes()[0].isInstance(event)) {
                    matching.add(handler);
                }
            }
        }
        Collections.sort(matching, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return annotation(a).priority().compareTo(annotation(b).priority());
            }
        });
        for (Object[] handler : matching) {
            if (event.isCanceled() && !annotation(handler).receiveCanceled()) {
                continue;
            }
            try {
                ((Method) handler[1]).invoke(handler[0], event);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return event.isCanceled();
    }

    private static SubscribeEvent annotation(Object[] handler) {
        return ((Method) handler[1]).getAnnotation(SubscribeEvent.class);
    }
}
