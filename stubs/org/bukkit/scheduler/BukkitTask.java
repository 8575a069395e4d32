// Stand-in for the Bukkit/Spigot server API: a scheduled task, due at a server tick.
package org.bukkit.scheduler;

public class BukkitTask {

    final Runnable runnable;
    final long period;
    final boolean async;
    long nextTick;
    private volatile boolean cancelled;

    BukkitTask(Runnable runnable, long nextTick, long period, boolean async) {
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
        this.async = async;
    }

    public void cancel() { cancelled = true; }
    public boolean isCancelled() { return cancelled; }
}
