/*
 * Non-blocking per-UUID lock. acquireLock returns true only for the caller whose putIfAbsent
 * inserts the UUID, and unlock removes the entry so the lock can be taken again.
 */
package pku.yim.magicsync.plugin.listener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LockUtil {
    private final Map<UUID, Boolean> locks;

    public LockUtil() {
        this.locks = new ConcurrentHashMap<>();
    }

    public void unlock(UUID uuid) {
        locks.remove(uuid);
    }

    public boolean acquireLock(UUID uuid) {
        return locks.putIfAbsent(uuid, true) == null;
    }
}
