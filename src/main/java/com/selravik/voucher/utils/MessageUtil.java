/*
 * Builds chat text from the "messages." section of the plugin config. It turns '&' codes into
 * colors, adds a configurable prefix and fills {name} placeholders. The text goes to a command
 * sender, to online players holding voucher.admin, or to the server log. It also formats stats,
 * money amounts, durations and redemption notices. The only state is the plugin reference; config
 * values are read again on each call, so reloaded settings take effect at once.
 */
package com.selravik.voucher.utils;

import com.selravik.voucher.PremiumVoucher;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MessageUtil {

    private final PremiumVoucher plugin;

    public MessageUtil(PremiumVoucher plugin) {
        this.plugin = plugin;
    }

    public String getMessage(String key) {
        // The fallback names the missing key, so an absent entry shows up in chat rather than
        // sending nothing.
        return getMessage(key, "&cMessage not found: " + key);
    }

    public String getMessage(String key, String defaultMessage) {
        // The default passes through colorize like configured text, so its '&c' becomes red.
        String message = plugin.getConfigManager().getConfig().getString("messages." + key, defaultMessage);
        return colorize(message);
    }

    /**
     * Text that callers have already colorized holds section signs, which no key does, so it is sent
     * as it is.
     */
    public void sendMessage(CommandSender sender, String key) {
        String message = key.indexOf('§') >= 0 ? key : getMessage(key);
        // A message configured as an empty string is not sent, which lets a server turn a message
        // off by emptying it.
        if (!message.isEmpty()) {
            sender.sendMessage(addPrefix(message));
        }
    }

    public void sendMessage(CommandSender sender, String key, String... placeholders) {
        String message = getMessage(key);

        // Placeholders come in name/value pairs: {"amount","5"} turns "{amount}" into "5". A
        // trailing name without a value is ignored. Replacement happens after colorizing, so '&'
        // codes inside values stay literal.
        for (int i = 0; i < placeholders.length - 1; i += 2) {
            if (i + 1 < placeholders.length) {
                message = message.replace("{" + placeholders[i] + "}", placeholders[i + 1]);
            }
        }

        if (!message.isEmpty()) {
            sender.sendMessage(addPrefix(message));
        }
    }

    public void sendMessage(CommandSender sender, String key, String placeholder1, String value1) {
        // Wrapping the pairs in an array sends them to the varargs overload.
        sendMessage(sender, key, new String[]{placeholder1, value1});
    }

    public void sendMessage(CommandSender sender, String key, String placeholder1, String value1,
                            String placeholder2, String value2) {
        sendMessage(sender, key, new String[]{placeholder1, value1, placeholder2, value2});
    }

    public void sendMessage(CommandSender sender, String key, String placeholder1, String value1,
                            String placeholder2, String value2, String placeholder3, String value3) {
        sendMessage(sender, key, new String[]{placeholder1, value1, placeholder2, value2, placeholder3, value3});
    }

    public void sendRawMessage(CommandSender sender, String message) {
        sender.sendMessage(colorize(message));
    }

    public void sendMessageWithoutPrefix(CommandSender sender, String key) {
        String message = getMessage(key);
        if (!message.isEmpty()) {
            sender.sendMessage(message);
        }
    }

    public void sendMessageList(CommandSender sender, String key) {
        List<String> messages = plugin.getConfigManager().getConfig().getStringList("messages." + key);
        for (String message : messages) {
            sender.sendMessage(colorize(message));
        }
    }

    public void sendHelpMessage(CommandSender sender) {
        sendMessage(sender, "help.header");
        sendMessageList(sender, "help.commands");
    }

    public void sendStatsMessage(CommandSender sender) {
        // Each stat falls back to zero when the voucher manager's map lacks that key.
        Map<String, Object> stats = plugin.getVoucherManager().getStats();

        sendMessage(sender, "admin.stats-header");
        sendMessage(sender, "admin.stats-total", "total",
                stats.getOrDefault("total_vouchers", 0).toString());
        sendMessage(sender, "admin.stats-used", "used",
                stats.getOrDefault("total_usage", 0).toString());
        // The cast needs the stored money total to be a Double; the 0.0 default is one already.
        sendMessage(sender, "admin.stats-money", "money",
                formatMoney((Double) stats.getOrDefault("total_money_given", 0.0)));
        sendMessage(sender, "admin.stats-exp", "exp",
                stats.getOrDefault("total_exp_given", 0).toString());
    }

    public String addPrefix(String text) {
        // A configured prefix replaces the built-in one. Prefix and text are colorized together,
        // so the prefix's trailing color codes apply to the message.
        String prefix = plugin.getConfigManager().getConfig().getString("messages.prefix", getPrefix());
        return colorize(prefix + text);
    }

    public String getPrefix() {
        return colorize("&8[&6Premium&eVoucher&8] &r");
    }

    public String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    public String stripColor(String text) {
        return ChatColor.stripColor(text);
    }

    private String formatMoney(double amount) {
        // Large sums are shortened: 2500 gives "2.5K" and 1500000 gives "1.5M". String.format uses
        // the default locale, so the decimal separator can vary.
        if (amount >= 1000000) {
            return String.format("%.1fM", amount / 1000000);
        } else if (amount >= 1000) {
            return String.format("%.1fK", amount / 1000);
        } else {
            return String.format("%.2f", amount);
        }
    }

    public void broadcastToAdmins(String message) {
        String formattedMessage = addPrefix(colorize(message));
        Bukkit.getServer().getOnlinePlayers().forEach(player -> {
            if (player.hasPermission("voucher.admin")) {
                player.sendMessage(formattedMessage);
            }
        });

        // The log copy has its colors stripped, so the console shows plain text.
        plugin.getLogger().info(stripColor(formattedMessage));
    }

    public void logRedemption(Player player, String voucherId, String type, double amount) {
        if (plugin.getConfigManager().isLogAllRedemptions()) {
            String logMessage = String.format("Player %s redeemed voucher %s (%s: %.2f)",
                    player.getName(), voucherId, type, amount);
            plugin.getLogger().info(logMessage);
        }

        if (plugin.getConfigManager().isAdminNotifications()) {
            // Placeholders are replaced here directly, since broadcastToAdmins takes finished text
            // rather than a key.
            String adminMessage = getMessage("admin.voucher-used", "")
                    .replace("{player}", player.getName())
                    .replace("{id}", voucherId)
                    .replace("{type}", type)
                    .replace("{amount}", String.valueOf(amount));
            broadcastToAdmins(adminMessage);
        }
    }

    public String formatTime(long milliseconds) {
        // Integer division truncates at each step, and only the two largest units are shown:
        // 90061000 ms gives 90061 s, 1501 min, 25 h and 1 day, so the result is "1d 1h".
        long seconds = milliseconds / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        if (days > 0) {
            return String.format("%dd %dh", days, hours % 24);
        } else if (hours > 0) {
            return String.format("%dh %dm", hours, minutes % 60);
        } else if (minutes > 0) {
            return String.format("%dm %ds", minutes, seconds % 60);
        } else {
            return String.format("%ds", seconds);
        }
    }

    public void sendDebugMessage(String debugMessage) {
        if (plugin.getConfigManager().isDebugEnabled()) {
            plugin.getLogger().info("&8[DEBUG] &7" + debugMessage);

            Bukkit.getServer().getOnlinePlayers().forEach(player -> {
                if (player.hasPermission("voucher.admin")) {
                    player.sendMessage(colorize("&8[DEBUG] &7" + debugMessage));
                }
            });
        }
    }

    public void sendInsufficientMoney(CommandSender sender, double required) {
        // The amount is a double, so 105 appears as "105.0" in the message.
        sendMessage(sender, "player-creation.insufficient-money", "amount", String.valueOf(required));
    }

    public void sendInsufficientExp(CommandSender sender, int required) {
        sendMessage(sender, "player-creation.insufficient-exp", "amount", String.valueOf(required));
    }

    public void sendMoneyDeducted(CommandSender sender, double amount) {
        sendMessage(sender, "player-creation.money-deducted", "amount", String.valueOf(amount));
    }

    public void sendExpDeducted(CommandSender sender, int levels) {
        sendMessage(sender, "player-creation.exp-deducted", "amount", String.valueOf(levels));
    }

    public void sendPlayerCreationDisabled(CommandSender sender) {
        sendMessage(sender, "player-creation.disabled");
    }

    public void sendTypeCreationDisabled(CommandSender sender, String type) {
        sendMessage(sender, "player-creation.type-disabled", "type", type);
    }

    public void sendNoPermissionCreateType(CommandSender sender, String type) {
        sendMessage(sender, "no-permission-create-type", "type", type);
    }

    public void sendEconomyNotAvailable(CommandSender sender) {
        sendMessage(sender, "economy.not-available");
    }

    public void sendTransactionFailed(CommandSender sender) {
        sendMessage(sender, "economy.transaction-failed");
    }

}
