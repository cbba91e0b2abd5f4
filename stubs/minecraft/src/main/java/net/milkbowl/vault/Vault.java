// Stand-in for the Vault plug-in (not the real Vault): built into the server, registers a plain in-memory Economy.
package net.milkbowl.vault;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class Vault extends JavaPlugin {
    public void onEnable() {
        Map<UUID, Double> balances = new ConcurrentHashMap<>();
        getServer().getServicesManager().register(Economy.class, new Economy() {
            public double getBalance(OfflinePlayer player) {
                return balances.getOrDefault(player.getUniqueId(), 0.0);
            }

            public boolean hasAccount(OfflinePlayer player) {
                return balances.containsKey(player.getUniqueId());
            }

            public boolean createPlayerAccount(OfflinePlayer player) {
                return balances.putIfAbsent(player.getUniqueId(), 0.0) == null;
            }

            public boolean depositPlayer(OfflinePlayer player, double amount) {
                balances.merge(player.getUniqueId(), amount, Double::sum);
                return true;
            }

            // Withdrawing never fails here and can leave a negative balance; in Vault the
            // installed economy plug-in decides and reports the result.
            public boolean withdrawPlayer(OfflinePlayer player, double amount) {
                return depositPlayer(player, -amount);
            }
        }, this, ServicePriority.Normal);
    }
}
