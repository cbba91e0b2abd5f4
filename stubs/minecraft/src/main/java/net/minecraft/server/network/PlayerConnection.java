// Stand-in for Minecraft's PlayerConnection (not the real server); a, b, b_2 and h are the same NetworkManager under the names different versions use.
package net.minecraft.server.network;

import net.minecraft.network.NetworkManager;

public class PlayerConnection {
    public final NetworkManager a;
    public final NetworkManager b;
    public final NetworkManager b_2;
    private final NetworkManager h;

    public PlayerConnection(NetworkManager network) {
        a = b = b_2 = h = network;
    }
}
