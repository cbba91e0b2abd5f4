// Stand-in for Minecraft's NetworkManager (not the real server): a player's connection, its read switch and channel.
package net.minecraft.network;

public class NetworkManager {
    public volatile boolean reading = true;
    public final Channel m = new Channel();
    public final Channel k = m;
    private final Runnable onClose;

    public NetworkManager(Runnable onClose) {
        this.onClose = onClose;
    }

    public void l() {
        reading = false;
    }

    public void stopReading() {
        l();
    }

    public class Channel {
        private boolean open = true;

        public synchronized void close() {
            if (open) {
                open = false;
                onClose.run();
            }
        }
    }
}
