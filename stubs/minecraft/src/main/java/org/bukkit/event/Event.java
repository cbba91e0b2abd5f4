// Stand-in for the Spigot server API (not the real Bukkit): an event, dispatched by the plugin manager.
package org.bukkit.event;

public abstract class Event {
}
