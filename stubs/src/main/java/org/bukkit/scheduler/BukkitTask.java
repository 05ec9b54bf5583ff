// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
    boolean isCancelled();
    void cancel();
}
