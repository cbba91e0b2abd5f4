/*
 * Runs the plugin's license check on the proxy. license() cancels any earlier polling task, then
 * schedules repeated authentication calls. A final result sets the shared licensed flag and
 * switches login blocking on the listener. The flag and the task handle are static, so all callers
 * share one state.
 */
package pku.yim.magicsync.bungee.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.scheduler.ScheduledTask;

import pku.yim.magicsync.bungee.MagicSyncBungee;
import pku.yim.magicsync.bungee.listener.PreventLoginListener;
import pku.yim.magicsync.libs.license.MagicLicense;
import pku.yim.magicsync.libs.license.Response;

public class LicenseService {
    /**
     * Only ever changes from false to true, when a final response is ACCEPT; isLicensed() reads it
     * from any thread.
     */
    private final static AtomicBoolean LICENSED = new AtomicBoolean(false);
    private final static MagicLicense LICENSE = new MagicLicense(MagicSyncBungee.getInstance());
    private static ScheduledTask licenseTask = null;

    public static boolean isLicensed() {
        return LICENSED.get();
    }

    private static void stopLicenseTask() {
        if (licenseTask != null) {
            licenseTask.cancel();
            licenseTask = null;
        }
    }

    public static void license(CommandSender sender, String host, int port, String user) {
        // Cancelling first keeps at most one polling task alive when the command runs again, and
        // also stops polling once the check has already passed.
        stopLicenseTask();
        if (LICENSED.get()) {
            sender.sendMessage("§9[§eMagicSync§9]§r§e插件已经验证过了");
            return;
        }
        // Retries authentication every 20 seconds until a final response arrives
        licenseTask = ProxyServer.getInstance().getScheduler().schedule(MagicSyncBungee.getInstance(), () -> {
            Response response = LICENSE.authenticate(host, port, "MagicSync", "1.0.1", user);
            sender.sendMessage("§9[§eMagicSync§9]§r" + response.toString());
            // On a final response the task stops itself; any result other than ACCEPT leaves the
            // flag false, so logins stay blocked.
            if (!response.retry()) {
                stopLicenseTask();
                if (response == Response.ACCEPT) LICENSED.set(true);
                PreventLoginListener.setPreventLogin(!LICENSED.get());
            }
        }, 1, 20, TimeUnit.SECONDS);
    }
}
