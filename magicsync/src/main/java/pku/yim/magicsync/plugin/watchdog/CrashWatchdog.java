/*
 * Detects a stalled server thread by checking whether feed was called between two timer runs, and
 * if it was not, saves every online player's data through PlayerDataHandler. Each run either
 * clears the flag or, finding it already clear, logs the thread state and saves players one at a
 * time.
 */
package pku.yim.magicsync.plugin.watchdog;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import pku.yim.magicsync.plugin.core.PlayerDataHandler;

/**
 * 游戏线程在两次执行之间未喂狗时 视为停止响应 并尝试保存所有在线玩家数据
 */
public class CrashWatchdog extends TimerTask {
    private final Thread serverThread;
    /**
     * Starts true so the first run only clears it instead of reporting a hang.
     */
    private final AtomicBoolean hasFood = new AtomicBoolean(true); /* 是否喂狗 */

    public CrashWatchdog(Thread serverThread) {
        this.serverThread = serverThread;
    }

    public void feed() {
        hasFood.set(true);
    }

    @Override
    public void run() {
        // The flag is not reset on this branch, so every later run repeats the save until feed is
        // called.
        if (!hasFood.get()) {
            final Logger logger = Logger.getGlobal();
            final Thread.State state = serverThread.getState();
            logger.log(Level.WARNING, "=================[MagicSync Data Saving WatchDog]================");
            logger.log(Level.WARNING, " - Look like server thread is stop responding!");
            logger.log(Level.WARNING, " - Server Thread State: " + state);
            logger.log(Level.WARNING, " - MagicSync is trying to save online player data to redis ...");
            int count = 0;
            for (Player player : Bukkit.getOnlinePlayers()) {
                // The catch for each player lets one failure print and be skipped, so count holds
                // only successful saves.
                try {
                    PlayerDataHandler.updatePlayerData(player, false, false, null);
                    count++;
                    logger.log(Level.WARNING, " #" + count + " Saved player: " + player.getName() + ", UUID: " + player.getUniqueId());
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            logger.log(Level.WARNING, " - MagicSync successfully saved " + count + " player(s) data.");
            logger.log(Level.WARNING, "=================================================================");
        } else {
            hasFood.set(false);
        }
    }
}
