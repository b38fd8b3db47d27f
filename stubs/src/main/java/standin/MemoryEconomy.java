// Stand-in for an economy plug-in behind Vault: balances kept in memory by player name.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.entity.Player;

public class MemoryEconomy implements Economy {

    private final Map<String, Double> balances = new ConcurrentHashMap<>();

    public double getBalance(String name) {
        return balances.getOrDefault(name, 0.0);
    }

    public void setBalance(String name, double amount) {
        balances.put(name, amount);
    }

    @Override
    public double getBalance(Player player) {
        return getBalance(player.getName());
    }

    @Override
    public void withdrawPlayer(Player player, double amount) {
        // Balances may drop below zero and nothing is returned; Vault's withdrawPlayer reports an
        // EconomyResponse.
        balances.merge(player.getName(), -amount, Double::sum);
    }

    @Override
    public void depositPlayer(Player player, double amount) {
        balances.merge(player.getName(), amount, Double::sum);
    }
}
