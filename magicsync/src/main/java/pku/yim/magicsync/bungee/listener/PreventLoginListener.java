/*
 * Cancels every proxy pre-login while the shared static flag is set; the flag starts as true.
 */
package pku.yim.magicsync.bungee.listener;

import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PreventLoginListener implements Listener {
    private static boolean preventLogin = true;

    @EventHandler
    public void onPreventLogin(PreLoginEvent event) {
        if (preventLogin) {
            event.setCancelled(true);
        }
    }

    /**
     * The flag is static, so calling this affects every listener instance at once.
     */
    public static void setPreventLogin(boolean preventLogin) {
        PreventLoginListener.preventLogin = preventLogin;
    }
}
