// Stand-in for the Spigot server API (not the real Bukkit): a holder of @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
