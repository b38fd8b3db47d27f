/*
 * Handles the reload command: after a permission check, it reloads the configuration and then the
 * voucher data, and reports success with the elapsed time or reports the failure message.
 */
package com.selravik.voucher.commands;

import com.selravik.voucher.PremiumVoucher;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class VoucherReloadCommand implements CommandExecutor {

    private final PremiumVoucher plugin;

    public VoucherReloadCommand(PremiumVoucher plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command,
            String label, String[] args) {
        if (!sender.hasPermission("voucher.reload")) {
            plugin.getMessageUtil().sendMessage(sender, "no-permission");
            return true;
        }

        // Timing starts before both reloads, so the reported milliseconds cover the config and the
        // voucher reload together.
        long startTime = System.currentTimeMillis();

        // The config reloads first. If anything throws, the remaining steps and the success
        // messages are skipped, and the sender and the log get the exception's message.
        try {
            // Reload configuration
            plugin.getConfigManager().reloadConfig();

            // Reload caches and data
            plugin.getVoucherManager().reloadVouchers();

            // Calculate reload time
            long duration = System.currentTimeMillis() - startTime;

            plugin.getMessageUtil().sendMessage(sender, "reload-success");
            sender.sendMessage(plugin.getMessageUtil().colorize(
                    "&7Reload completed in &e" + duration + "ms"));

            // Debug message
            plugin.getMessageUtil().sendDebugMessage(
                    sender.getName() + " reloaded the plugin configuration");

        } catch (Exception e) {
            sender.sendMessage(plugin.getMessageUtil().colorize(
                    "&cFailed to reload configuration: " + e.getMessage()));
            plugin.getLogger().severe("Failed to reload configuration: " + e.getMessage());
            e.printStackTrace();
        }

        // Always true, so no usage text is printed, even after a failed reload.
        return true;
    }
}
