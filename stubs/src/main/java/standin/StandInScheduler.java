// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package standin;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

// One thread (the console's): sync and async tasks alike run on the tick, by due tick then scheduling order.
final class StandInScheduler implements BukkitScheduler {
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
    private int ids;
    private long tick;

    private static final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable run;
        final long period;
        long due;
        volatile boolean cancelled;
        Task(int id, Plugin plugin, Runnable run, long period) { this.id = id; this.plugin = plugin; this.run = run; this.period = period; }
        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    private synchronized BukkitTask add(Plugin plugin, Runnable run, long delay, long period) {
        // IllegalStateException here, where Bukkit throws IllegalPluginAccessException with this
        // message.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(++ids, plugin, run, period);
        t.due = tick + Math.max(1, delay);
        queue.add(t);
        return t;
    }

    @Override public BukkitTask runTask(Plugin p, Runnable r) { return add(p, r, 0, 0); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long d) { return add(p, r, d, 0); }
    /**
     * In both timer methods a negative period becomes 1 and the task repeats every tick. In Bukkit
     * a negative period makes the task run only once.
     */
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long d, long period) { return add(p, r, d, Math.max(1, period)); }
    @Override public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return add(p, r, 0, 0); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin p, Runnable r, long d) { return add(p, r, d, 0); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long d, long period) { return add(p, r, d, Math.max(1, period)); }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        queue.removeIf(t -> t.plugin == plugin && (t.cancelled = true));
    }

    void tick() {
        long now;
        synchronized (this) { now = ++tick; }
        while (true) {
            Task t;
            synchronized (this) {
                t = queue.peek();
                if (t == null || t.due > now) return;
                queue.poll();
            }
            if (t.cancelled) continue;
            try {
                t.run.run();
            } catch (Throwable x) {
                t.plugin.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.plugin.getName() + " generated an exception", x);
            }
            if (t.period > 0 && !t.cancelled) synchronized (this) { t.due = now + t.period; queue.add(t); }
        }
    }
}
