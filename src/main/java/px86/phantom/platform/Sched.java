/*
 * Runs plugin tasks through the classic Bukkit scheduler or, when Bukkit exposes region schedulers
 * (Folia), through the global, region, entity and async schedulers, which are reached only by
 * reflection. Which path to use is decided once, when the class loads, and every public method
 * reads that flag. Each public method silently ignores null arguments and then either calls
 * BukkitScheduler directly or hands off to a private helper. The helper fetches the scheduler,
 * wraps the Runnable in a Consumer and calls the method by name through invokeBestEffort, whose
 * Method lookups are cached in a map shared across threads. Repeating or delayed tasks come back
 * as a Cancellable that wraps either a BukkitTask or a reflectively found cancel method, or as a
 * shared no-op when nothing was scheduled.
 */
package px86.phantom.platform;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class Sched {
    private static final boolean FOLIA_AVAILABLE = isFoliaAvailable();
    /**
     * At 20 ticks per second one tick is 50 ms. This is used only to convert delays for the async
     * scheduler, which takes wall-clock units rather than ticks.
     */
    private static final long TICK_MILLIS = 50L;
    /**
     * Keyed by class, method name and parameter types; failed lookups are not stored and are
     * looked up again on every call.
     */
    private static final ConcurrentHashMap<MethodKey, Method> METHOD_CACHE = new ConcurrentHashMap<>();

    private Sched() {
    }

    public static boolean isFolia() {
        return FOLIA_AVAILABLE;
    }

    /**
     * Both static methods must exist. Any Throwable, including a linkage error, counts as the
     * classic server.
     */
    private static boolean isFoliaAvailable() {
        try {
            Bukkit.class.getMethod("getGlobalRegionScheduler");
            Bukkit.class.getMethod("getRegionScheduler");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * On Folia the task goes to the global region scheduler rather than to any chunk's region.
     */
    public static void runTask(Plugin plugin, Runnable runnable) {
        if (plugin == null || runnable == null) return;
        if (!FOLIA_AVAILABLE) {
            Bukkit.getScheduler().runTask(plugin, runnable);
            return;
        }
        runGlobal(plugin, runnable);
    }

    public static void runTaskLater(Plugin plugin, Runnable runnable, long delayTicks) {
        if (plugin == null || runnable == null) return;
        if (!FOLIA_AVAILABLE) {
            Bukkit.getScheduler().runTaskLater(plugin, runnable, delayTicks);
            return;
        }
        runGlobalLater(plugin, runnable, delayTicks);
    }

    /**
     * Null arguments give the no-op handle, so callers can always call cancel without a null
     * check.
     */
    public static Cancellable runTaskLaterCancellable(Plugin plugin, Runnable runnable, long delayTicks) {
        if (plugin == null || runnable == null) return Cancellable.noop();
        if (!FOLIA_AVAILABLE) {
            return Cancellable.ofBukkit(Bukkit.getScheduler().runTaskLater(plugin, runnable, delayTicks));
        }
        return runGlobalLaterCancellable(plugin, runnable, delayTicks);
    }

    public static Cancellable runTaskTimer(Plugin plugin, Runnable runnable, long delayTicks, long periodTicks) {
        if (plugin == null || runnable == null) return Cancellable.noop();
        if (!FOLIA_AVAILABLE) {
            return Cancellable.ofBukkit(Bukkit.getScheduler().runTaskTimer(plugin, runnable, delayTicks, periodTicks));
        }
        return runGlobalTimer(plugin, runnable, delayTicks, periodTicks);
    }

    public static void runAsync(Plugin plugin, Runnable runnable) {
        if (plugin == null || runnable == null) return;
        if (!FOLIA_AVAILABLE) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable);
            return;
        }
        runAsyncNow(plugin, runnable);
    }

    public static void runTaskLaterAsync(Plugin plugin, Runnable runnable, long delayTicks) {
        if (plugin == null || runnable == null) return;
        if (!FOLIA_AVAILABLE) {
            Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, runnable, delayTicks);
            return;
        }
        runAsyncLater(plugin, runnable, delayTicks);
    }

    public static Cancellable runTaskLaterCancellableAsync(Plugin plugin, Runnable runnable, long delayTicks) {
        if (plugin == null || runnable == null) return Cancellable.noop();
        if (!FOLIA_AVAILABLE) {
            return Cancellable.ofBukkit(Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, runnable, delayTicks));
        }
        return runAsyncLaterCancellable(plugin, runnable, delayTicks);
    }

    public static Cancellable runTaskTimerAsync(Plugin plugin, Runnable runnable, long delayTicks, long periodTicks) {
        if (plugin == null || runnable == null) return Cancellable.noop();
        if (!FOLIA_AVAILABLE) {
            return Cancellable.ofBukkit(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, runnable, delayTicks, periodTicks));
        }
        return runAsyncTimer(plugin, runnable, delayTicks, periodTicks);
    }

    /**
     * First tries the entity's own scheduler; the third argument is the callback for a retired
     * entity, and null is passed here. A null result, whether from a failed call or from run
     * itself returning null, sends the task to the region that owns the entity's current chunk
     * instead.
     */
    public static void runEntityTask(Plugin plugin, Entity entity, Runnable runnable) {
        if (plugin == null || entity == null || runnable == null) return;
        if (!FOLIA_AVAILABLE) {
            Bukkit.getScheduler().runTask(plugin, runnable);
            return;
        }
        Object scheduler = invokeNoArgs(entity, "getScheduler");
        if (scheduler != null) {
            Object task = invokeBestEffort(
                    scheduler,
                    "run",
                    new Class<?>[]{Plugin.class, Consumer.class, Runnable.class},
                    new Object[]{plugin, consumer(runnable), null}
            );
            if (task != null) return;
        }
        Location location = entity.getLocation();
        // The shift is floor division by 16, so block x -17 gives chunk -2, not -1.
        runRegionTask(plugin, location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4, runnable);
    }

    public static void runEntityTaskLater(Plugin plugin, Entity entity, Runnable runnable, long delayTicks) {
        if (plugin == null || entity == null || runnable == null) return;
        if (!FOLIA_AVAILABLE) {
            Bukkit.getScheduler().runTaskLater(plugin, runnable, delayTicks);
            return;
        }
        Object scheduler = invokeNoArgs(entity, "getScheduler");
        if (scheduler != null) {
            Object task = invokeBestEffort(
                    scheduler,
                    "runDelayed",
                    new Class<?>[]{Plugin.class, Consumer.class, Runnable.class, long.class},
                    new Object[]{plugin, consumer(runnable), null, delayTicks}
            );
            if (task != null) return;
        }
        Location location = entity.getLocation();
        // The location is read now, so after the delay the task runs in the region of the chunk
        // the entity stood in at scheduling time. It takes two hops: a delay on the global
        // scheduler, then a run on the region scheduler.
        runGlobalLater(plugin, () -> runRegionTask(plugin, location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4, runnable), delayTicks);
    }

    /**
     * The entity path clamps delay and period to at least 1 tick, and so does the global fallback;
     * the classic path passes both values through unchanged.
     */
    public static Cancellable runEntityTaskTimer(Plugin plugin, Entity entity, Runnable runnable, long delayTicks, long periodTicks) {
        if (plugin == null || entity == null || runnable == null) return Cancellable.noop();
        if (!FOLIA_AVAILABLE) {
            return Cancellable.ofBukkit(Bukkit.getScheduler().runTaskTimer(plugin, runnable, delayTicks, periodTicks));
        }
        Object scheduler = invokeNoArgs(entity, "getScheduler");
        if (scheduler == null) {
            return runGlobalTimer(plugin, runnable, delayTicks, periodTicks);
        }
        Object task = invokeBestEffort(
                scheduler,
                "runAtFixedRate",
                new Class<?>[]{Plugin.class, Consumer.class, Runnable.class, long.class, long.class},
                new Object[]{plugin, consumer(runnable), null, Math.max(1L, delayTicks), Math.max(1L, periodTicks)}
        );
        if (task == null) {
            return runGlobalTimer(plugin, runnable, delayTicks, periodTicks);
        }
        return cancellableFromScheduledTask(task);
    }

    /**
     * chunkX and chunkZ are chunk coordinates, not block coordinates. The world must be non-null
     * even on the classic path, where it is otherwise unused.
     */
    public static void runRegionTask(Plugin plugin, World world, int chunkX, int chunkZ, Runnable runnable) {
        if (plugin == null || world == null || runnable == null) return;
        if (!FOLIA_AVAILABLE) {
            Bukkit.getScheduler().runTask(plugin, runnable);
            return;
        }

        // If there is no region scheduler, the task goes to the global scheduler, so it still
        // runs, just not in the chunk's region.
        Object scheduler = invokeStaticNoArgs(Bukkit.class, "getRegionScheduler");
        if (scheduler == null) {
            runGlobal(plugin, runnable);
            return;
        }

        invokeBestEffort(
                scheduler,
                "run",
                new Class<?>[]{Plugin.class, World.class, int.class, int.class, Consumer.class},
                new Object[]{plugin, world, chunkX, chunkZ, consumer(runnable)}
        );
    }

    /**
     * The private helpers rely on their public callers having already rejected a null plugin or
     * runnable.
     */
    private static void runGlobal(Plugin plugin, Runnable runnable) {
        Object scheduler = invokeStaticNoArgs(Bukkit.class, "getGlobalRegionScheduler");
        if (scheduler == null) {
            Bukkit.getScheduler().runTask(plugin, runnable);
            return;
        }
        invokeBestEffort(
                scheduler,
                "run",
                new Class<?>[]{Plugin.class, Consumer.class},
                new Object[]{plugin, consumer(runnable)}
        );
    }

    private static void runGlobalLater(Plugin plugin, Runnable runnable, long delayTicks) {
        Object scheduler = invokeStaticNoArgs(Bukkit.class, "getGlobalRegionScheduler");
        if (scheduler == null) {
            Bukkit.getScheduler().runTaskLater(plugin, runnable, delayTicks);
            return;
        }
        // The global scheduler never gets a delay below 1 tick, so 0 or -5 both become 1. The
        // classic fallback above receives the raw value.
        long delay = Math.max(1L, delayTicks);
        invokeBestEffort(
                scheduler,
                "runDelayed",
                new Class<?>[]{Plugin.class, Consumer.class, long.class},
                new Object[]{plugin, consumer(runnable), delay}
        );
    }

    private static Cancellable runGlobalLaterCancellable(Plugin plugin, Runnable runnable, long delayTicks) {
        Object scheduler = invokeStaticNoArgs(Bukkit.class, "getGlobalRegionScheduler");
        if (scheduler == null) {
            return Cancellable.ofBukkit(Bukkit.getScheduler().runTaskLater(plugin, runnable, delayTicks));
        }
        long delay = Math.max(1L, delayTicks);
        Object task = invokeBestEffort(
                scheduler,
                "runDelayed",
                new Class<?>[]{Plugin.class, Consumer.class, long.class},
                new Object[]{plugin, consumer(runnable), delay}
        );
        // A failed reflective call leaves task null, which turns into the no-op handle.
        return cancellableFromScheduledTask(task);
    }

    private static Cancellable runGlobalTimer(Plugin plugin, Runnable runnable, long delayTicks, long periodTicks) {
        Object scheduler = invokeStaticNoArgs(Bukkit.class, "getGlobalRegionScheduler");
        if (scheduler == null) {
            return Cancellable.ofBukkit(Bukkit.getScheduler().runTaskTimer(plugin, runnable, delayTicks, periodTicks));
        }
        long delay = Math.max(1L, delayTicks);
        long period = Math.max(1L, periodTicks);
        Object task = invokeBestEffort(
                scheduler,
                "runAtFixedRate",
                new Class<?>[]{Plugin.class, Consumer.class, long.class, long.class},
                new Object[]{plugin, consumer(runnable), delay, period}
        );
        return cancellableFromScheduledTask(task);
    }

    /**
     * If there is no async scheduler, the task falls back to the classic asynchronous run.
     */
    private static void runAsyncNow(Plugin plugin, Runnable runnable) {
        Object scheduler = invokeStaticNoArgs(Bukkit.class, "getAsyncScheduler");
        if (scheduler == null) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable);
            return;
        }
        invokeBestEffort(
                scheduler,
                "runNow",
                new Class<?>[]{Plugin.class, Consumer.class},
                new Object[]{plugin, consumer(runnable)}
        );
    }

    private static void runAsyncLater(Plugin plugin, Runnable runnable, long delayTicks) {
        Object scheduler = invokeStaticNoArgs(Bukkit.class, "getAsyncScheduler");
        if (scheduler == null) {
            Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, runnable, delayTicks);
            return;
        }
        // Delays are sent in milliseconds, for example 20 ticks as 1000 ms. Unlike the global
        // path, the delay is not raised to 1, so 0 or a negative value becomes 0 ms.
        invokeBestEffort(
                scheduler,
                "runDelayed",
                new Class<?>[]{Plugin.class, Consumer.class, long.class, TimeUnit.class},
                new Object[]{plugin, consumer(runnable), ticksToMillis(delayTicks), TimeUnit.MILLISECONDS}
        );
    }

    private static Cancellable runAsyncLaterCancellable(Plugin plugin, Runnable runnable, long delayTicks) {
        Object scheduler = invokeStaticNoArgs(Bukkit.class, "getAsyncScheduler");
        if (scheduler == null) {
            return Cancellable.ofBukkit(Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, runnable, delayTicks));
        }
        Object task = invokeBestEffort(
                scheduler,
                "runDelayed",
                new Class<?>[]{Plugin.class, Consumer.class, long.class, TimeUnit.class},
                new Object[]{plugin, consumer(runnable), ticksToMillis(delayTicks), TimeUnit.MILLISECONDS}
        );
        return cancellableFromScheduledTask(task);
    }

    private static Cancellable runAsyncTimer(Plugin plugin, Runnable runnable, long delayTicks, long periodTicks) {
        Object scheduler = invokeStaticNoArgs(Bukkit.class, "getAsyncScheduler");
        if (scheduler == null) {
            return Cancellable.ofBukkit(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, runnable, delayTicks, periodTicks));
        }
        // Clamping happens before conversion, so a period of 0 ticks becomes 1 tick, which is 50
        // ms.
        long delay = Math.max(1L, delayTicks);
        long period = Math.max(1L, periodTicks);
        Object task = invokeBestEffort(
                scheduler,
                "runAtFixedRate",
                new Class<?>[]{Plugin.class, Consumer.class, long.class, long.class, TimeUnit.class},
                new Object[]{plugin, consumer(runnable), ticksToMillis(delay), ticksToMillis(period), TimeUnit.MILLISECONDS}
        );
        return cancellableFromScheduledTask(task);
    }

    /**
     * The scheduler passes its task handle to the Consumer, and that handle is ignored; only the
     * Runnable runs.
     */
    private static Consumer<Object> consumer(Runnable runnable) {
        return new RunnableConsumer(runnable);
    }

    /**
     * Negative ticks count as 0: 3 ticks gives 150 ms, and -4 gives 0.
     */
    private static long ticksToMillis(long ticks) {
        return Math.max(0L, ticks) * TICK_MILLIS;
    }

    private static Cancellable cancellableFromScheduledTask(Object task) {
        if (task == null) return Cancellable.noop();
        Method cancel = findCancelMethod(task.getClass());
        if (cancel == null) return Cancellable.noop();
        return Cancellable.ofReflective(task, cancel);
    }

    /**
     * getMethod finds a public cancel, including an inherited one, and getDeclaredMethod then
     * covers a non-public one declared on the class itself. setAccessible lets the later invoke
     * succeed even when the runtime class is not public.
     */
    private static Method findCancelMethod(Class<?> clazz) {
        try {
            Method m = clazz.getMethod("cancel");
            m.setAccessible(true);
            return m;
        } catch (Throwable ignored) {
        }
        try {
            Method m = clazz.getDeclaredMethod("cancel");
            m.setAccessible(true);
            return m;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Any failure, whether the method is missing or throws, gives null.
     */
    private static Object invokeStaticNoArgs(Class<?> clazz, String methodName) {
        try {
            Method method = getMethodCached(clazz, methodName);
            return method.invoke(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object invokeNoArgs(Object target, String methodName) {
        try {
            Method method = getMethodCached(target.getClass(), methodName);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tries the exact signature first, through the cache. Any Throwable sends the call to the
     * fallback, including one thrown by the invoked method itself. The fallback matches on name
     * and argument count only, and getMethods returns methods in no set order. The arity
     * difference keeps the entity run (3 parameters) apart from the region run (5) and the global
     * run (2).
     */
    private static Object invokeBestEffort(Object target, String methodName, Class<?>[] parameterTypes, Object[] args) {
        try {
            Method method = getMethodCached(target.getClass(), methodName, parameterTypes);
            return method.invoke(target, args);
        } catch (Throwable ignored) {
            // Fall back to the first public method with a matching name and arity
            try {
                for (Method method : target.getClass().getMethods()) {
                    if (!method.getName().equals(methodName)) continue;
                    if (method.getParameterCount() != args.length) continue;
                    return method.invoke(target, args);
                }
            } catch (Throwable ignored2) {
            }
            // Null is the signal the entity paths use to fall back to region or global scheduling;
            // a method that returns null looks the same as a failed call.
            return null;
        }
    }

    /**
     * Two threads that miss at the same time may each resolve the method and store it; both
     * resolve the same public method, so the last put just replaces an equal value.
     */
    private static Method getMethodCached(Class<?> clazz, String methodName, Class<?>... parameterTypes) throws NoSuchMethodException {
        MethodKey key = new MethodKey(clazz, methodName, parameterTypes);
        Method cached = METHOD_CACHE.get(key);
        if (cached != null) return cached;

        Method method = clazz.getMethod(methodName, parameterTypes);
        METHOD_CACHE.put(key, method);
        return method;
    }

    private static final class RunnableConsumer implements Consumer<Object> {
        private final Runnable runnable;

        private RunnableConsumer(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void accept(Object task) {
            runnable.run();
        }
    }

    /**
     * The class is compared by identity and the parameter arrays by content, because arrays
     * otherwise compare by identity; hashCode follows the same rules so equal keys hash alike.
     */
    private static final class MethodKey {
        private final Class<?> clazz;
        private final String name;
        private final Class<?>[] params;

        private MethodKey(Class<?> clazz, String name, Class<?>[] params) {
            this.clazz = clazz;
            this.name = name;
            this.params = params == null ? new Class<?>[0] : params;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MethodKey other)) return false;
            return clazz == other.clazz && name.equals(other.name) && Arrays.equals(params, other.params);
        }

        @Override
        public int hashCode() {
            int result = System.identityHashCode(clazz);
            result = 31 * result + name.hashCode();
            result = 31 * result + Arrays.hashCode(params);
            return result;
        }
    }

    /**
     * Holds either a BukkitTask or a reflective task with its cancel method, never both; NOOP
     * holds neither, so its cancel only sets the flag.
     */
    public static final class Cancellable {
        private static final Cancellable NOOP = new Cancellable(null, null, null);

        private final BukkitTask bukkitTask;
        private final Object scheduledTask;
        private final Method cancelMethod;
        /**
         * Volatile so another thread sees the flag. It is set before the underlying cancel runs,
         * so later calls return at once even if that cancel threw.
         */
        private volatile boolean cancelled;

        private Cancellable(BukkitTask bukkitTask, Object scheduledTask, Method cancelMethod) {
            this.bukkitTask = bukkitTask;
            this.scheduledTask = scheduledTask;
            this.cancelMethod = cancelMethod;
        }

        public static Cancellable noop() {
            return NOOP;
        }

        public static Cancellable ofBukkit(BukkitTask task) {
            if (task == null) return noop();
            return new Cancellable(task, null, null);
        }

        public static Cancellable ofReflective(Object task, Method cancelMethod) {
            if (task == null || cancelMethod == null) return noop();
            return new Cancellable(null, task, cancelMethod);
        }

        /**
         * Exceptions from the underlying cancel are swallowed, and the flag stays set whether or
         * not cancelling succeeded.
         */
        public void cancel() {
            if (cancelled) return;
            cancelled = true;

            if (bukkitTask != null) {
                try {
                    bukkitTask.cancel();
                } catch (Throwable ignored) {
                }
                return;
            }

            if (scheduledTask != null && cancelMethod != null) {
                try {
                    cancelMethod.invoke(scheduledTask);
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
