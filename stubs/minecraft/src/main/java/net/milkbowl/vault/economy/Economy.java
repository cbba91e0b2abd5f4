// Stand-in for Vault's Economy service (not the real Vault): player balances.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    double getBalance(OfflinePlayer player);

    boolean hasAccount(OfflinePlayer player);

    boolean createPlayerAccount(OfflinePlayer player);

    /**
     * Vault's depositPlayer and withdrawPlayer return an EconomyResponse, not a boolean as in this
     * stub.
     */
    boolean depositPlayer(OfflinePlayer player, double amount);

    boolean withdrawPlayer(OfflinePlayer player, double amount);
}
