/*
 * Handles the voucher give command. It checks the permission, then the target player, type, amount
 * and optional uses arguments in that order, asks the voucher manager to create the voucher, and
 * delivers its item to the target's inventory or drops it at their location. Each failed check
 * sends a message and returns before any voucher is created. Tab completion offers online player
 * names, type names, sample amounts for the typed type and sample use counts, chosen by how many
 * arguments are being typed.
 */
package com.selravik.voucher.commands;

import com.selravik.voucher.PremiumVoucher;
import com.selravik.voucher.models.Voucher;
import com.selravik.voucher.models.VoucherType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class VoucherGiveCommand implements CommandExecutor, TabCompleter {

    /**
     * Shared plugin instance, used for the message utility and the voucher manager.
     */
    private final PremiumVoucher plugin;

    public VoucherGiveCommand(PremiumVoucher plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true on a denied permission means only the no-permission message is shown.
        // Bukkit prints the command's usage text only when false is returned.
        if (!sender.hasPermission("voucher.give")) {
            plugin.getMessageUtil().sendMessage(sender, "no-permission");
            return true;
        }

        // Player, type and amount are required, and uses is the only optional fourth argument. Any
        // arguments past the fourth are ignored.
        if (args.length < 3) {
            plugin.getMessageUtil().sendMessage(sender, "invalid-args",
                    "usage", "/vouchergive <player> <type> <amount> [uses]");
            return false;
        }

        // Find target player
        Player target = Bukkit.getPlayer(args[0]);
        // Bukkit.getPlayer only matches online players, so an offline name ends up here.
        if (target == null) {
            plugin.getMessageUtil().sendMessage(sender, "player-not-found", "player", args[0]);
            return false;
        }

        // Parse voucher type
        VoucherType type;
        try {
            // Upper-casing lets input such as "money" or "Exp" match the enum constant. Any other
            // name makes valueOf throw.
            type = VoucherType.valueOf(args[1].toUpperCase());
        } catch (IllegalArgumentException e) {
            sender.sendMessage(plugin.getMessageUtil().colorize(
                    "&cInvalid voucher type! Available types: MONEY, EXP, COMMANDS"));
            return false;
        }

        // Parse amount
        double amount;
        try {
            amount = Double.parseDouble(args[2]);
            // Zero, negative and NaN amounts are rejected here, before any voucher is created.
            if (!(amount > 0)) {
                sender.sendMessage(plugin.getMessageUtil().colorize("&cAmount must be positive!"));
                return false;
            }
        } catch (NumberFormatException e) {
            sender.sendMessage(plugin.getMessageUtil().colorize("&cInvalid amount!"));
            return false;
        }

        // Parse uses (optional)
        int uses = 1; // Default to 1 use
        if (args.length > 3) {
            try {
                // "unlimited", which tab completion offers, stands for the largest count.
                uses = "unlimited".equalsIgnoreCase(args[3]) ? Integer.MAX_VALUE : Integer.parseInt(args[3]);
                // Zero and negative counts such as "-2" parse but are rejected here. "unlimited"
                // becomes 2147483647 and passes.
                if (uses <= 0) {
                    sender.sendMessage(plugin.getMessageUtil().colorize("&cUses must be positive!"));
                    return false;
                }
            } catch (NumberFormatException e) {
                sender.sendMessage(plugin.getMessageUtil().colorize("&cInvalid uses amount!"));
                return false;
            }
        }

        // Create voucher
        Voucher voucher = plugin.getVoucherManager().createVoucher(type, amount, uses, sender.getName());
        ItemStack voucherItem = voucher.toItemStack();

        // Give to player
        if (target.getInventory().firstEmpty() == -1) {
            // Inventory full, drop on ground
            target.getWorld().dropItemNaturally(target.getLocation(), voucherItem);
            sender.sendMessage(plugin.getMessageUtil().colorize(
                    "&ePlayer's inventory is full! Voucher dropped at their location."));
        } else {
            target.getInventory().addItem(voucherItem);
        }

        // Send messages
        plugin.getMessageUtil().sendMessage(sender, "voucher.given",
                "player", target.getName(),
                "type", voucher.getType().getDisplayName());
        // The target is told the voucher's type as well, using the type's display name.
        plugin.getMessageUtil().sendMessage(target, "voucher.received",
                "type", voucher.getType().getDisplayName());

        // Debug message
        plugin.getMessageUtil().sendDebugMessage(
                String.format("%s gave %s a %s voucher (%.2f, %d uses)",
                        sender.getName(), target.getName(), type.name(), amount, uses));

        // Reaching here means the voucher was created and delivered. For example, amount 250 with
        // 3 uses appears in the debug message above as "(250.00, 3 uses)".
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
            String alias, String[] args) {
        // Without the give permission no suggestions are offered at all.
        if (!sender.hasPermission("voucher.give")) {
            return new ArrayList<>();
        }

        // args.length gives the position of the word being typed, so 1 means the player name.
        // Matching is a case-insensitive prefix test.
        if (args.length == 1) {
            // Player names
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        if (args.length == 2) {
            // Voucher types
            return Arrays.asList("MONEY", "EXP", "COMMANDS").stream()
                    .filter(type -> type.toLowerCase().startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
        }

        // Amount suggestions depend on the type already typed, but they are not filtered by the
        // partial amount. An unrecognised type gets the default list.
        if (args.length == 3) {
            // Suggest common amounts based on type
            String type = args[1].toUpperCase();
            switch (type) {
                case "MONEY":
                    return Arrays.asList("100", "500", "1000", "5000", "10000");
                case "EXP":
                    return Arrays.asList("100", "500", "1000", "2500", "5000");
                case "COMMANDS":
                    return Arrays.asList("1");
                default:
                    return Arrays.asList("100", "500", "1000");
            }
        }

        // "unlimited" is accepted by onCommand and becomes the largest int.
        if (args.length == 4) {
            // Suggest common use amounts
            return Arrays.asList("1", "3", "5", "10", "unlimited");
        }

        // Past the fourth argument nothing is suggested.
        return new ArrayList<>();
    }
}
