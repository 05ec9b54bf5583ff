/*
 * Queues per-player chunk resends and drains them on a repeating scheduler task, sending each
 * loaded chunk down that player's own connection through reflective calls into the server
 * internals. Callers add requests through refresh or refreshPriority. queue stores each request in
 * a deduplicating per-player queue and starts the single worker if it is not already running. On
 * each tick, drain walks the queues under a global cap and a per-player cap, drops the queues of
 * offline players, and stops the worker once every queue is empty. After the first reflective
 * failure is logged, every later request falls back to World#refreshChunk.
 */
package px86.phantom.platform;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

import px86.phantom.Phantom;
import px86.phantom.conf.Options;

/** Queued, rate-limited private chunk resend with a World#refreshChunk fallback once resend is unsupported. */
public final class ChunkPush {

    /**
     * Upper bound for the configured per-player rate; perPlayerLimit clamps the option into the
     * range 1..256.
     */
    private static final int HARD_MAX_CHUNKS_PER_PLAYER_PER_TICK = 256;
    /**
     * Budget shared by all players in one tick on the non-Folia path; drainFolia does not use it.
     */
    private static final int MAX_CHUNKS_GLOBAL_PER_TICK = 512;

    /**
     * Set by the first reflective failure. From then on drainPlayer goes straight to
     * World#refreshChunk, and the warning is never logged again.
     */
    private static final AtomicBoolean WARNING_LOGGED = new AtomicBoolean();
    /**
     * Guards ensureWorker so that at most one timer is scheduled at a time; stopWorker and
     * shutdown reset it.
     */
    private static final AtomicBoolean WORKER_RUNNING = new AtomicBoolean();
    /**
     * A player's entry is removed when the player goes offline, when the queue goes idle, or
     * through clear or shutdown.
     */
    private static final Map<UUID, PlayerQueue> QUEUES = new ConcurrentHashMap<>();
    private static volatile Sched.Cancellable workerTask;

    /**
     * Reflective handles are cached across calls. Each is resolved again when the cached member's
     * declaring class no longer matches the object passed in. They are volatile so that a handle
     * resolved on one thread is seen on others.
     */
    private static volatile Class<?> chunkPacketClass;
    private static volatile Constructor<?> chunkPacketConstructor;
    private static volatile Method craftWorldGetHandle;
    private static volatile Method serverLevelGetChunkSource;
    private static volatile Method chunkSourceGetChunkNow;
    private static volatile Method chunkSourceGetLightEngine;
    private static volatile Method craftPlayerGetHandle;
    private static volatile Field serverPlayerConnectionField;
    private static volatile Method connectionSendMethod;

    private ChunkPush() {}

    /** Queues one chunk to be resent to the player. */
    public static boolean refresh(Phantom plugin, Player player, int chunkX, int chunkZ) {
        return queue(plugin, player, chunkX, chunkZ, false);
    }

    /** Queues one chunk ahead of any other pending resends for the player. */
    public static boolean refreshPriority(Phantom plugin, Player player, int chunkX, int chunkZ) {
        return queue(plugin, player, chunkX, chunkZ, true);
    }

    /**
     * Returns true whenever the request was accepted or was already pending, and false only when
     * the plugin, player or world checks fail. The worker is started only for a new entry; a
     * duplicate only reorders or keeps an entry that is already queued.
     */
    private static boolean queue(Phantom plugin, Player player, int chunkX, int chunkZ, boolean priority) {
        if (plugin == null || player == null || !player.isOnline()) return false;
        World world = player.getWorld();
        if (!canRefreshWorld(plugin, player, world)) return false;

        PlayerQueue queue = QUEUES.computeIfAbsent(player.getUniqueId(), ignored -> new PlayerQueue());
        ChunkRequest request = new ChunkRequest(world.getName(), chunkX, chunkZ);
        boolean added = priority ? queue.offerFirst(request) : queue.offer(request);
        if (added) ensureWorker(plugin);
        return true;
    }

    public static void clear(UUID playerId) {
        if (playerId != null) QUEUES.remove(playerId);
    }

    /**
     * Takes and nulls the task handle before cancelling, clears all queues, and resets the flag so
     * a later queue call can start a fresh worker.
     */
    public static void shutdown(Phantom plugin) {
        Sched.Cancellable task = workerTask;
        workerTask = null;
        QUEUES.clear();
        WORKER_RUNNING.set(false);
        if (task != null) task.cancel();
    }

    private static void ensureWorker(Phantom plugin) {
        // compareAndSet lets exactly one of several concurrent callers schedule the timer, which
        // runs after 1 tick and then every tick.
        if (!WORKER_RUNNING.compareAndSet(false, true)) return;
        workerTask = Sched.runTaskTimer(plugin, () -> drain(plugin), 1L, 1L);
    }

    private static void drain(Phantom plugin) {
        if (QUEUES.isEmpty()) {
            stopWorker(plugin);
            return;
        }
        if (Sched.isFolia()) {
            drainFolia(plugin);
            return;
        }
        // Example: with a per-player limit of 256 and three players each holding 300 requests, the
        // first two players visited drain 256 each and the budget reaches 0. The loop stops, and
        // the third player waits for the next tick, as do the 44 requests left for each of the
        // others. Because limit never exceeds budget, budget cannot go below zero.
        int budget = MAX_CHUNKS_GLOBAL_PER_TICK;
        for (Map.Entry<UUID, PlayerQueue> entry : QUEUES.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            PlayerQueue queue = entry.getValue();
            if (player == null || !player.isOnline()) {
                // The two-argument remove deletes the entry only if it still maps to this queue,
                // so a queue that queue() has replaced meanwhile is kept.
                QUEUES.remove(entry.getKey(), queue);
                continue;
            }
            int limit = Math.min(perPlayerLimit(plugin), budget);
            budget -= drainPlayer(plugin, player, queue, limit);
            if (queue.isIdle()) QUEUES.remove(entry.getKey(), queue);
            if (budget <= 0) break;
        }
        // A queue that drained to idle on this tick can empty the map, which stops the worker
        // without waiting for the next tick.
        if (QUEUES.isEmpty()) stopWorker(plugin);
    }

    /**
     * No global budget applies here. Each online player's drain is handed to Sched.runEntityTask
     * with that player's full per-player limit, and the idle check and removal run inside that
     * task.
     */
    private static void drainFolia(Phantom plugin) {
        for (Map.Entry<UUID, PlayerQueue> entry : QUEUES.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            PlayerQueue queue = entry.getValue();
            if (player == null || !player.isOnline()) {
                QUEUES.remove(entry.getKey(), queue);
                continue;
            }
            Sched.runEntityTask(plugin, player, () -> {
                drainPlayer(plugin, player, queue, perPlayerLimit(plugin));
                if (queue.isIdle()) QUEUES.remove(player.getUniqueId(), queue);
            });
        }
    }

    /**
     * Returns the number of chunks actually sent or refreshed. Requests skipped because they
     * belong to another world are not counted, so they do not use up the limit.
     */
    private static int drainPlayer(Phantom plugin, Player player, PlayerQueue queue, int limit) {
        int processed = 0;
        // If the player can no longer be refreshed, the player's whole queue is discarded rather
        // than kept for later.
        if (!canRefreshWorld(plugin, player, player.getWorld())) {
            queue.clear();
            return processed;
        }
        while (processed < limit) {
            ChunkRequest request = queue.poll();
            if (request == null) break;
            if (!player.isOnline()) break;

            World world = player.getWorld();
            if (!canRefreshWorld(plugin, player, world)) {
                queue.clear();
                break;
            }
            // A request for a world the player has since left is dropped silently.
            if (!request.worldName().equals(world.getName())) continue;
            // An unloaded chunk goes back to the tail of the queue and ends this player's drain
            // for the tick, so it is retried on a later tick instead of being polled again at
            // once.
            if (!world.isChunkLoaded(request.chunkX(), request.chunkZ())) {
                queue.offer(request);
                break;
            }

            // Three-way fallback. Once the warning flag is set, a request goes straight to
            // refreshChunk. Otherwise the packet path is tried. If that attempt itself just set
            // the flag, this same request is refreshed now. If it returned false without logging,
            // because the chunk or the light engine was null, the request is requeued and draining
            // stops.
            if (WARNING_LOGGED.get()) {
                world.refreshChunk(request.chunkX(), request.chunkZ());
                processed++;
            } else if (sendLoadedChunk(plugin, player, world, request.chunkX(), request.chunkZ())) {
                processed++;
            } else if (WARNING_LOGGED.get()) {
                world.refreshChunk(request.chunkX(), request.chunkZ());
                processed++;
            } else {
                queue.offer(request);
                break;
            }
        }
        return processed;
    }

    /**
     * Besides null and online checks, this requires loaded options and an enabled plugin; the
     * world is only checked for null.
     */
    private static boolean canRefreshWorld(Phantom plugin, Player player, World world) {
        return plugin != null && player != null && world != null && player.isOnline()
            && plugin.options() != null && plugin.isEnabled();
    }

    /**
     * Examples: a configured 0 gives 1, a configured 1000 gives 256, and missing options give 1.
     */
    private static int perPlayerLimit(Phantom plugin) {
        Options options = plugin.options();
        int configured = options != null ? options.continuousResyncPerTick() : 1;
        return Math.max(1, Math.min(configured, HARD_MAX_CHUNKS_PER_PLAYER_PER_TICK));
    }

    /**
     * The flag is reset before the map is checked again. A request queued between drain's
     * emptiness check and this reset found WORKER_RUNNING still true and did not start a worker,
     * so the worker is restarted here for it.
     */
    private static void stopWorker(Phantom plugin) {
        Sched.Cancellable task = workerTask;
        workerTask = null;
        WORKER_RUNNING.set(false);
        if (task != null) {
            try {
                // An exception from cancel is swallowed so that the state above stays reset either
                // way.
                task.cancel();
            } catch (Exception ignored) {}
        }
        if (!QUEUES.isEmpty()) ensureWorker(plugin);
    }

    /**
     * Returns false without logging when the server handle has no loaded chunk or no light engine.
     * Any reflective exception is logged once and marks the packet path as unavailable.
     */
    private static boolean sendLoadedChunk(Phantom plugin, Player player, World world, int chunkX, int chunkZ) {
        try {
            Object level = serverLevel(world);
            Object chunk = chunkIfLoaded(level, chunkX, chunkZ);
            if (chunk == null) return false;
            Object lightEngine = lightEngine(level);
            if (lightEngine == null) return false;

            Object packet = chunkPacket(chunk, lightEngine);
            Object connection = connection(player);
            Method send = sendMethod(connection, packet);
            send.invoke(connection, packet);
            return true;
        } catch (Exception e) {
            logUnsupportedOnce(plugin, e);
            return false;
        }
    }

    private static Object serverLevel(World world) throws Exception {
        Method getHandle = craftWorldGetHandle;
        // The cached getHandle is reused only if its declaring class accepts this world object;
        // otherwise it is looked up on the world's own class.
        if (getHandle == null || !getHandle.getDeclaringClass().isInstance(world)) {
            getHandle = world.getClass().getMethod("getHandle");
            getHandle.setAccessible(true);
            craftWorldGetHandle = getHandle;
        }
        return getHandle.invoke(world);
    }

    /** Returns the loaded chunk from the server handle, or null if it is not loaded. */
    static Object chunkIfLoaded(Object serverLevel, int chunkX, int chunkZ) throws Exception {
        Object chunkSource = chunkSource(serverLevel);
        Method getChunkNow = chunkSourceGetChunkNow;
        // Same cache check as the other handles, applied to the chunk source's getChunkNow(int,
        // int).
        if (getChunkNow == null || !getChunkNow.getDeclaringClass().isInstance(chunkSource)) {
            getChunkNow = chunkSource.getClass().getMethod("getChunkNow", int.class, int.class);
            getChunkNow.setAccessible(true);
            chunkSourceGetChunkNow = getChunkNow;
        }
        return getChunkNow.invoke(chunkSource, chunkX, chunkZ);
    }

    private static Object lightEngine(Object serverLevel) throws Exception {
        Object chunkSource = chunkSource(serverLevel);
        Method getLightEngine = chunkSourceGetLightEngine;
        if (getLightEngine == null || !getLightEngine.getDeclaringClass().isInstance(chunkSource)) {
            getLightEngine = chunkSource.getClass().getMethod("getLightEngine");
            getLightEngine.setAccessible(true);
            chunkSourceGetLightEngine = getLightEngine;
        }
        return getLightEngine.invoke(chunkSource);
    }

    private static Object chunkSource(Object serverLevel) throws Exception {
        Method getChunkSource = serverLevelGetChunkSource;
        if (getChunkSource == null || !getChunkSource.getDeclaringClass().isInstance(serverLevel)) {
            getChunkSource = serverLevel.getClass().getMethod("getChunkSource");
            getChunkSource.setAccessible(true);
            serverLevelGetChunkSource = getChunkSource;
        }
        return getChunkSource.invoke(serverLevel);
    }

    /**
     * The packet class is loaded by name only once. The constructor chosen is the first public
     * 4-argument one whose first two parameters accept the chunk and the light engine, and the
     * last two arguments are passed as null.
     */
    private static Object chunkPacket(Object chunk, Object lightEngine) throws Exception {
        Class<?> packetClass = chunkPacketClass;
        if (packetClass == null) {
            packetClass = Class.forName("net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket");
            chunkPacketClass = packetClass;
        }

        Constructor<?> constructor = chunkPacketConstructor;
        // A cached constructor is reused only while its first parameter type still accepts the
        // given chunk.
        if (constructor == null || !constructor.getParameterTypes()[0].isInstance(chunk)) {
            constructor = null;
            for (Constructor<?> candidate : packetClass.getConstructors()) {
                Class<?>[] parameters = candidate.getParameterTypes();
                if (parameters.length == 4 && parameters[0].isInstance(chunk) && parameters[1].isInstance(lightEngine)) {
                    constructor = candidate;
                    break;
                }
            }
            if (constructor == null) throw new NoSuchMethodException("No compatible ClientboundLevelChunkWithLightPacket constructor");
            constructor.setAccessible(true);
            chunkPacketConstructor = constructor;
        }
        return constructor.newInstance(chunk, lightEngine, null, null);
    }

    /**
     * Reads the player's server handle through getHandle, then reads its public "connection"
     * field. getField finds public fields only, including inherited ones.
     */
    private static Object connection(Player player) throws Exception {
        Method getHandle = craftPlayerGetHandle;
        if (getHandle == null || !getHandle.getDeclaringClass().isInstance(player)) {
            getHandle = player.getClass().getMethod("getHandle");
            getHandle.setAccessible(true);
            craftPlayerGetHandle = getHandle;
        }
        Object handle = getHandle.invoke(player);
        Field connection = serverPlayerConnectionField;
        if (connection == null || !connection.getDeclaringClass().isInstance(handle)) {
            connection = handle.getClass().getField("connection");
            connection.setAccessible(true);
            serverPlayerConnectionField = connection;
        }
        return connection.get(handle);
    }

    private static Method sendMethod(Object connection, Object packet) throws Exception {
        Method cached = connectionSendMethod;
        if (cached != null && cached.getDeclaringClass().isInstance(connection)
            && cached.getParameterTypes().length == 1 && cached.getParameterTypes()[0].isInstance(packet)) {
            return cached;
        }
        // Walks from the concrete class up through its superclasses, because getDeclaredMethods
        // does not return inherited methods. The first method named send or sendPacket with one
        // parameter that accepts the packet wins and is cached.
        for (Class<?> type = connection.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (!"send".equals(method.getName()) && !"sendPacket".equals(method.getName())) continue;
                Class<?>[] parameters = method.getParameterTypes();
                if (parameters.length != 1 || !parameters[0].isInstance(packet)) continue;
                method.setAccessible(true);
                connectionSendMethod = method;
                return method;
            }
        }
        throw new NoSuchMethodException("No compatible player connection send method");
    }

    /**
     * compareAndSet makes the warning appear at most once. The same flag switches drainPlayer to
     * refreshChunk, even when plugin is null and nothing is logged.
     */
    private static void logUnsupportedOnce(Phantom plugin, Exception e) {
        if (plugin != null && WARNING_LOGGED.compareAndSet(false, true)) {
            plugin.getLogger().warning("Private chunk resend is unavailable on this server version; "
                + "chunk reveal refreshes may be skipped: " + e.getMessage());
        }
    }

    private record ChunkRequest(String worldName, int chunkX, int chunkZ) {}

    /**
     * Pairs an ordered deque with a set for deduplication. ChunkRequest equality compares the
     * world name and both coordinates, so a chunk requested twice holds one slot.
     */
    private static final class PlayerQueue {
        private final ConcurrentLinkedDeque<ChunkRequest> order = new ConcurrentLinkedDeque<>();
        private final Set<ChunkRequest> queued = ConcurrentHashMap.newKeySet();

        boolean offer(ChunkRequest request) {
            Objects.requireNonNull(request, "request");
            if (!queued.add(request)) return false;
            order.add(request);
            return true;
        }

        boolean offerFirst(ChunkRequest request) {
            Objects.requireNonNull(request, "request");
            // A request already queued is moved to the front. The method returns false so the
            // caller does not treat it as new.
            if (!queued.add(request)) {
                order.remove(request);
                order.addFirst(request);
                return false;
            }
            order.addFirst(request);
            return true;
        }

        /**
         * The request is removed from the set once polled, so the same chunk can be queued again,
         * for example by drainPlayer's requeue.
         */
        ChunkRequest poll() {
            ChunkRequest request = order.poll();
            if (request != null) queued.remove(request);
            return request;
        }

        /**
         * Both collections are checked because they are updated in separate, non-atomic steps.
         */
        boolean isIdle() {
            return order.isEmpty() && queued.isEmpty();
        }

        void clear() {
            order.clear();
            queued.clear();
        }
    }
}
