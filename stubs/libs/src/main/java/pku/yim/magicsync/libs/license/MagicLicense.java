// Stand-in for the MagicLicense client (not the real library): the licence server cannot be had, so it always refuses.
package pku.yim.magicsync.libs.license;

import net.md_5.bungee.api.plugin.Plugin;

public class MagicLicense {
    public MagicLicense(Plugin plugin) {
    }

    public Response authenticate(String host, int port, String product, String version, String user) {
        return Response.DENY;
    }
}
