/*
 * Makes sure a joining player's data is in Redis: it uses the Redis copy if there is one,
 * otherwise loads from SQL and copies it into Redis. It then gives the player a free state if
 * Redis holds no state for them.
 */
package pku.yim.magicsync.bungee.listener;

import java.sql.SQLException;
import java.util.UUID;

import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import pku.yim.magicsync.bungee.MagicSyncBungee;
import pku.yim.magicsync.common.data.PlayerData;
import pku.yim.magicsync.common.data.state.PlayerDataState;
import pku.yim.magicsync.common.data.state.PlayerDataStateFree;

public class PostLoginListener implements Listener {
    @EventHandler
    public void onPostLogin(PostLoginEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();

        PlayerData playerData = PlayerData.fromRedis(uuid);
        // Only on a Redis miss is SQL read; a player with no stored data at all, or an SQL error,
        // ends the handler before any state is set.
        if (playerData == null) {
            try {
                playerData = MagicSyncBungee.getSqlDatabase().getPlayerData(uuid);
                if (playerData == null) {
                    return;
                }
                playerData.toRedis();
            } catch (SQLException e) {
                e.printStackTrace();
                return;
            }
        }

        PlayerDataState state = PlayerDataState.fromRedis(uuid);
        // An existing state is kept as it is, so only players with data but no state are marked
        // free.
        if (state == null) {
            PlayerDataStateFree.set(uuid);
        }
    }
}
