// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;

/**
 * Besides Bukkit's per-event lists, this adds static listener registration and call(Event), which
 * Bukkit keeps in its plugin manager rather than in HandlerList.
 */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<Reg> regs = new CopyOnWriteArrayList<>();

    // Host side: one @EventHandler method of a listener.
    public record Reg(Plugin plugin, Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {}

    public HandlerList() { ALL.add(this); }
    public void register(Reg r) { regs.add(r); regs.sort(Comparator.comparing(Reg::priority)); }

    // Host side: registers each @EventHandler method in the HandlerList of its event class (as Bukkit's plugin loader does).
    public static void register(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            of(m.getParameterTypes()[0]).register(new Reg(plugin, listener, m, h.priority(), h.ignoreCancelled()));
        }
    }

    // The nearest class up from the event type that declares a static getHandlerList().
    private static HandlerList of(Class<?> type) {
        for (Class<?> c = type; c != null && c != Event.class; c = c.getSuperclass()) {
            try {
                Method g = c.getDeclaredMethod("getHandlerList");
                g.setAccessible(true);
                return (HandlerList) g.invoke(null);
            } catch (NoSuchMethodException e) {
                // look further up
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // Bukkit throws IllegalPluginAccessException with this message; this stub throws
        // IllegalStateException.
        throw new IllegalStateException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
    }
    public static void unregisterAll(Plugin plugin) { for (HandlerList h : ALL) h.regs.removeIf(r -> r.plugin == plugin); }
    public static void unregisterAll() { for (HandlerList h : ALL) h.regs.clear(); }

    public void call(Event e) {
        for (Reg r : regs) {
            if (!r.method.getParameterTypes()[0].isInstance(e) || r.ignoreCancelled && e instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.method.invoke(r.listener, e);
            } catch (InvocationTargetException | IllegalAccessException x) {
                r.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + e.getEventName() + " to " + r.plugin.getName(), x instanceof InvocationTargetException i ? i.getCause() : x);
            }
        }
    }
}
