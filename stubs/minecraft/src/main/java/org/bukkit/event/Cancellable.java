// Stand-in for the Spigot server API (not the real Bukkit): an event that can be cancelled.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
