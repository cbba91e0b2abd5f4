/*
 * Static bridge to an economy provider registered through Vault. Until init finds a provider, get
 * returns 0 and set does nothing. set reaches a target balance by depositing or withdrawing the
 * difference from the current balance.
 */
package pku.yim.magicsync.plugin.hook;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

import pku.yim.magicsync.common.config.Lang;

public class EconomyHook {
    private static Economy econ = null;

    public static double get(OfflinePlayer player) {
        if (econ == null) {
            return 0;
        }
        return econ.getBalance(player);
    }

    public static void set(OfflinePlayer player, double amount) {
        if (econ == null) {
            return;
        }
        if (!econ.hasAccount(player)) {
            econ.createPlayerAccount(player);
        }
        // Example: with a current balance of 30, an amount of 50 deposits 20 and an amount of 10
        // withdraws 20. An equal amount withdraws 0.
        double current = econ.getBalance(player);
        if (amount > current) {
            econ.depositPlayer(player, amount - current);
        } else {
            econ.withdrawPlayer(player, current - amount);
        }
    }

    public static void init() {
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            Lang.VAULT_NOT_FOUND.console();
        } else {
            // Vault can be installed while no plugin has registered an Economy service, which
            // leaves econ null.
            RegisteredServiceProvider<Economy> rsp = Bukkit.getServer().getServicesManager().getRegistration(Economy.class);
            if (rsp == null) {
                Lang.VAULT_NOT_ENABLED.console();
                return;
            }
            econ = rsp.getProvider();
        }
    }

    public static boolean isHooked() {
        return econ != null;
    }
}
