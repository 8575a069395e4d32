// Stand-in for the Bukkit/Spigot server API: runs tasks by server tick; sync ones on the thread
// that calls tick(), async ones on other threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler async");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    /**
     * The plugin argument is ignored; the server rejects tasks from a disabled plugin.
     */
    public BukkitTask runTask(JavaPlugin plugin, Runnable task) { return schedule(task, 0, 0, false); }
    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) { return schedule(task, delay, 0, false); }
    /**
     * A period of 0 schedules a single run here; the server treats it as every tick.
     */
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) { return schedule(task, delay, period, false); }
    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) { return schedule(task, 0, 0, true); }
    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) { return schedule(task, delay, period, true); }

    private synchronized BukkitTask schedule(Runnable runnable, long delay, long period, boolean async) {
        BukkitTask task = new BukkitTask(runnable, currentTick + delay, period, async);
        tasks.add(task);
        return task;
    }

    public synchronized List<BukkitTask> getPendingTasks() {
        List<BukkitTask> pending = new ArrayList<>();
        for (BukkitTask task : tasks) if (!task.isCancelled()) pending.add(task);
        return pending;
    }

    /** Advances one tick: each task due by now runs, a timer is set for its next period, others are dropped. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Iterator<BukkitTask> it = tasks.iterator(); it.hasNext(); ) {
                BukkitTask task = it.next();
                if (task.isCancelled()) {
                    it.remove();
                } else if (task.nextTick <= currentTick) {
                    due.add(task);
                    if (task.period > 0) task.nextTick = currentTick + task.period;
                    else it.remove();
                }
            }
        }
        // A throwing sync task aborts tick() here; the server logs it and continues.
        for (BukkitTask task : due) {
            if (task.isCancelled()) continue;
            if (task.async) asyncPool.execute(task.runnable);
            else task.runnable.run();
        }
    }
}
