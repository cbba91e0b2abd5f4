// Stand-in for the Spigot server API (not the real Bukkit): the server's managers.
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    ServicesManager getServicesManager();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();
}
