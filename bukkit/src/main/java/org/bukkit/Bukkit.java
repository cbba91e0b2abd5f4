package org.bukkit;

import net.md_5.bungee.api.config.ListenerInfo;

import pku.yim.magicsync.bungee.MagicSyncBungee;

public class Bukkit {
    // Query port of the first configured listener, or 0 if there is none.
    public static int getPort() {
        for (ListenerInfo info : MagicSyncBungee.getInstance().getProxy().getConfig().getListeners()) {
            // Returns on the first iteration, so the collection's iteration order picks the
            // listener.
            return info.getQueryPort();
        }
        return 0;
    }
}
