// Stand-in for the Spigot server API (not the real Bukkit): main-thread tasks run by tick() on the server thread, async tasks on a thread pool.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.Plugin;

/**
 * A concrete class here, while Bukkit's BukkitScheduler is an interface.
 */
public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread");
        t.setDaemon(true);
        return t;
    });
    private long tick;

    private static class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable task;
        private long next;
        private final long period;
        private volatile boolean cancelled;

        Task(Plugin plugin, Runnable task, long next, long period) {
            this.plugin = plugin;
            this.task = task;
            this.next = next;
            this.period = period;
        }

        public void cancel() {
            cancelled = true;
        }

        void run() {
            try {
                task.run();
            } catch (Throwable e) {
                System.out.println("Task of " + (plugin == null ? "the server" : plugin.getName()) + " generated an exception");
                e.printStackTrace();
            }
        }
    }

    private synchronized Task add(Plugin plugin, Runnable task, long delay, long period) {
        Task t = new Task(plugin, task, tick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 0, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = new Task(plugin, task, Long.MAX_VALUE, 0);
        synchronized (this) {
            tasks.add(t);
        }
        pool.execute(() -> {
            if (!t.cancelled) {
                t.run();
            }
            t.cancelled = true;
        });
        return t;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : tasks) {
            if (t.plugin == plugin) {
                t.cancel();
            }
        }
    }

    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) {
                if (t.next <= tick) {
                    due.add(t);
                }
            }
        }
        for (Task t : due) {
            if (!t.cancelled) {
                t.run();
            }
            if (t.period > 0) {
                t.next = tick + t.period;
            } else {
                t.cancelled = true;
            }
        }
    }
}
