/*
 * Handles the /voucher command and its tab completion. onCommand checks voucher.use, lower-cases
 * the first argument and dispatches to one handler per subcommand. Each handler validates its
 * arguments and permissions, then reads or changes vouchers through the plugin's voucher manager
 * and replies through the message util. create is the only subcommand that costs the player: it
 * takes money through the economy or levels through EXPUtils before the voucher is made, then
 * hands over the item. Tab completion offers the same subcommands and applies the same permission
 * rules.
 */
package com.selravik.voucher.commands;

import com.selravik.voucher.PremiumVoucher;
import com.selravik.voucher.models.Voucher;
import com.selravik.voucher.models.VoucherType;
import com.selravik.voucher.utils.EXPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class VoucherCommand implements CommandExecutor, TabCompleter {

    /**
     * Gives access to the voucher manager, config manager, economy, message util and GUI that the
     * handlers use.
     */
    private final PremiumVoucher plugin;

    public VoucherCommand(PremiumVoucher plugin) {
        this.plugin = plugin;
    }

    /**
     * Every path returns true, so Bukkit never falls back to printing the command's usage text;
     * errors are reported through the message util instead. The voucher.use check runs before any
     * subcommand, so a sender without it is refused even help.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label,
            String[] args) {
        if (!sender.hasPermission("voucher.use")) {
            plugin.getMessageUtil().sendMessage(sender, "no-permission");
            return true;
        }

        if (args.length == 0) {
            sendHelpMessage(sender);
            return true;
        }

        // Lower-casing makes subcommands case-insensitive, so "LIST" reaches handleList. The
        // arguments after it keep their case.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "create":
                return handleCreate(sender, args);
            case "give":
                return handleGive(sender, args);
            case "list":
                return handleList(sender, args);
            case "delete":
                return handleDelete(sender, args);
            case "stats":
                return handleStats(sender, args);
            case "info":
                return handleInfo(sender, args);
            case "reload":
                return handleReload(sender, args);
            case "gui":
                return handleGUI(sender, args);
            case "help":
                return sendHelpMessage(sender);
            default:
                // An unknown subcommand gets a usage hint rather than the help page.
                plugin.getMessageUtil().sendMessage(sender, "invalid-args", "usage", "/voucher <subcommand>");
                return true;
        }
    }

    /**
     * Expects the arguments create, type, amount and an optional uses count. Input is parsed and
     * permissions are checked before any charge, and the charge comes before the voucher is
     * created, so a refused request costs nothing.
     */
    private boolean handleCreate(CommandSender sender, String[] args) {
        // The argument count is checked before the player check, so a console sender with too few
        // arguments sees the usage line first.
        if (args.length < 3) {
            plugin.getMessageUtil().sendMessage(sender, "invalid-args", "usage", "/voucher create <type> <amount> [uses]");
            return true;
        }

        if (!(sender instanceof Player)) {
            plugin.getMessageUtil().sendMessage(sender, "player-only");
            return true;
        }

        Player player = (Player) sender;

        VoucherType type;
        try {
            // The name is upper-cased before valueOf, so "exp" and "Exp" both match EXP. Unknown
            // names throw IllegalArgumentException.
            type = VoucherType.valueOf(args[1].toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getMessageUtil().sendMessage(sender,
                    plugin.getMessageUtil().colorize("&cInvalid voucher type! Available types: MONEY, EXP, COMMANDS"));
            return true;
        }

        // parseDouble accepts decimals such as 2.5, so amounts need not be whole numbers.
        double amount;
        try {
            amount = Double.parseDouble(args[2]);
            // Zero, negative and NaN amounts are refused before any charge is made.
            if (!(amount > 0)) {
                plugin.getMessageUtil().sendMessage(sender, plugin.getMessageUtil().colorize("&cAmount must be positive!"));
                return true;
            }
        } catch (NumberFormatException e) {
            plugin.getMessageUtil().sendMessage(sender, plugin.getMessageUtil().colorize("&cInvalid amount!"));
            return true;
        }

        // Without a fourth argument a voucher has one use.
        int uses = 1;
        if (args.length > 3) {
            try {
                // "unlimited", which tab completion offers, stands for the largest count.
                uses = "unlimited".equalsIgnoreCase(args[3]) ? Integer.MAX_VALUE : Integer.parseInt(args[3]);
                // Zero and negative counts such as "0" or "-3" are refused.
                if (uses <= 0) {
                    plugin.getMessageUtil().sendMessage(sender, plugin.getMessageUtil().colorize("&cUses must be positive!"));
                    return true;
                }
            } catch (NumberFormatException e) {
                plugin.getMessageUtil().sendMessage(sender, plugin.getMessageUtil().colorize("&cInvalid uses amount!"));
                return true;
            }
        }

        // Each type has its own permission. COMMANDS needs voucher.admin, which matches what tab
        // completion offers.
        if (type == VoucherType.COMMANDS && !player.hasPermission("voucher.admin")) {
            plugin.getMessageUtil().sendMessage(sender, "no-permission-create-type", "type", type.getDisplayName());
            return true;
        }

        if (type == VoucherType.MONEY && !player.hasPermission("voucher.create.money")) {
            plugin.getMessageUtil().sendMessage(sender, "no-permission-create-type", "type", type.getDisplayName());
            return true;
        }

        if (type == VoucherType.EXP && !player.hasPermission("voucher.create.exp")) {
            plugin.getMessageUtil().sendMessage(sender, "no-permission-create-type", "type", type.getDisplayName());
            return true;
        }

        // The charge covers every use up front: an amount of 100 with 5 uses gives a total of 500.
        double totalAmount = amount * uses;

        if (type == VoucherType.MONEY) {
            // Money vouchers need an economy provider. Without one the command stops before the
            // balance is touched.
            if (plugin.getEconomy() == null) {
                plugin.getMessageUtil().sendEconomyNotAvailable(sender);
                return true;
            }

            double feePercentage = plugin.getConfigManager().getMoneyCreationFeePercentage();
            // The fee is a fraction added on top of the total: a total of 500 with a fee of 0.1
            // costs 500 × 1.1 = 550.
            double totalCost = totalAmount * (1.0 + feePercentage);

            // The balance is checked before withdrawing, so a player who is short is told the full
            // cost and nothing is taken.
            if (plugin.getEconomy().getBalance(player) < totalCost) {
                plugin.getMessageUtil().sendInsufficientMoney(sender, totalCost);
                return true;
            }

            plugin.getEconomy().withdrawPlayer(player, totalCost);
            plugin.getMessageUtil().sendMoneyDeducted(sender, totalCost);

        } else if (type == VoucherType.EXP) {

            double feePercentage = plugin.getConfigManager().getExpCreationFeePercentage();
            // EXPUtils computes the level cost with the fee included, and the result may be
            // fractional.
            double totalLevelsCost = EXPUtils.calculateCostWithFee(totalAmount, feePercentage);

            plugin.getMessageUtil().sendDebugMessage(
                    "Player " + player.getName() + " wants to create EXP voucher for " + amount + " levels");
            plugin.getMessageUtil().sendDebugMessage("Current player levels: " + EXPUtils.getPlayerLevels(player));
            plugin.getMessageUtil().sendDebugMessage("Total cost with fee (" + (feePercentage * 100) + "%): "
                    + totalLevelsCost + " levels");

            // Both the check and the take report a shortfall with the cost rounded up, so 10.2
            // levels is shown as 11.
            if (!EXPUtils.hasEnoughLevels(player, totalLevelsCost)) {
                plugin.getMessageUtil().sendInsufficientExp(sender, (int) Math.ceil(totalLevelsCost));
                return true;
            }

            // A false from takePlayerLevels also stops creation, so no EXP voucher is made unless
            // the levels were taken.
            if (!EXPUtils.takePlayerLevels(player, totalLevelsCost)) {
                plugin.getMessageUtil().sendInsufficientExp(sender, (int) Math.ceil(totalLevelsCost));
                return true;
            }

            plugin.getMessageUtil().sendExpDeducted(sender, (int) Math.ceil(totalLevelsCost));
            plugin.getMessageUtil().sendDebugMessage("Successfully deducted " + totalLevelsCost
                    + " levels from " + player.getName() + ". New levels: " + EXPUtils.getPlayerLevels(player));
        }

        // COMMANDS vouchers skip both charge branches above and reach this point at no cost. The
        // voucher stores the per-use amount and the use count, not the total charged.
        Voucher voucher = plugin.getVoucherManager().createVoucher(type, amount, uses, player.getName());
        plugin.getMessageUtil().sendMessage(sender, "voucher.created", "id", voucher.getId());

        if (sender instanceof Player) {
            // A new item is built from the stored voucher. addItem returns the leftovers, so a
            // non-empty map means not all of it fit.
            ItemStack voucherItem = voucher.toItemStack();
            // What does not fit is dropped at the player, as /vouchergive does, so no paid item is lost.
            if (!player.getInventory().addItem(voucherItem).isEmpty()) {
                player.getWorld().dropItemNaturally(player.getLocation(), voucherItem);
                plugin.getMessageUtil().sendMessage(sender, plugin.getMessageUtil().colorize("&eYour inventory is full! Voucher dropped at your location."));
            } else {
                plugin.getMessageUtil().sendMessage(sender, plugin.getMessageUtil().colorize("&aVoucher has been added to your inventory!"));
            }
        }

        return true;
    }

    /**
     * Admin only: hands an existing voucher's item to a named player without any charge.
     */
    private boolean handleGive(CommandSender sender, String[] args) {
        if (!sender.hasPermission("voucher.admin")) {
            plugin.getMessageUtil().sendMessage(sender, "no-permission");
            return true;
        }

        if (args.length < 3) {
            plugin.getMessageUtil().sendMessage(sender, "invalid-args", "usage", "/voucher give <player> <voucher_id>");
            return true;
        }

        // A null result means no player matched, and the sender gets player-not-found with the
        // name as typed.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            plugin.getMessageUtil().sendMessage(sender, "player-not-found", "player", args[1]);
            return true;
        }

        String voucherId = args[2];
        Voucher voucher = plugin.getVoucherManager().getVoucher(voucherId);

        if (voucher == null) {
            plugin.getMessageUtil().sendMessage(sender, "voucher.not-found", "id", voucherId);
            return true;
        }

        ItemStack voucherItem = voucher.toItemStack();
        // An item that does not fit is dropped at the target, and the given and received messages
        // below are still sent in that case.
        if (!target.getInventory().addItem(voucherItem).isEmpty()) {
            target.getWorld().dropItemNaturally(target.getLocation(), voucherItem);
            plugin.getMessageUtil().sendMessage(sender, plugin.getMessageUtil().colorize("&ePlayer's inventory is full! Voucher dropped at their location."));
        }

        plugin.getMessageUtil().sendMessage(sender, "voucher.given", "player", target.getName(), "type",
                voucher.getType().getDisplayName());
        plugin.getMessageUtil().sendMessage(target, "voucher.received", "type", voucher.getType().getDisplayName());

        return true;
    }

    /**
     * Lists every stored voucher, one line each, in the map's iteration order.
     */
    private boolean handleList(CommandSender sender, String[] args) {
        if (!sender.hasPermission("voucher.admin")) {
            plugin.getMessageUtil().sendMessage(sender, "no-permission");
            return true;
        }

        Map<String, Voucher> vouchers = plugin.getVoucherManager().getAllVouchers();

        if (vouchers.isEmpty()) {
            plugin.getMessageUtil().sendMessage(sender, plugin.getMessageUtil().colorize("&cNo vouchers found!"));
            return true;
        }

        plugin.getMessageUtil().sendMessage(sender, plugin.getMessageUtil().colorize("&6&l=== VOUCHER LIST ==="));
        for (Voucher voucher : vouchers.values()) {
            // The status comes from each voucher's canBeUsed.
            String status = voucher.canBeUsed() ? "&aActive" : "&cInactive";
            // Each line reads id - enum name (display name: amount) status. %.1f keeps one
            // decimal, so 12.34 shows as 12.3.
            plugin.getMessageUtil().sendMessage(sender,
                    plugin.getMessageUtil().colorize("&e%s &7- %s &7(%s: %.1f) %s".formatted(
                            voucher.getId(),
                            voucher.getType().name(),
                            voucher.getType().getDisplayName(),
                            voucher.getAmount(),
                            status)));
        }

        return true;
    }

    /**
     * The id is looked up first, so an unknown id yields voucher.not-found rather than a silent
     * delete.
     */
    private boolean handleDelete(CommandSender sender, String[] args) {
        if (!sender.hasPermission("voucher.admin")) {
            plugin.getMessageUtil().sendMessage(sender, "no-permission");
            return true;
        }

        if (args.length < 2) {
            plugin.getMessageUtil().sendMessage(sender, "invalid-args", "usage", "/voucher delete <voucher_id>");
            return true;
        }

        String voucherId = args[1];
        Voucher voucher = plugin.getVoucherManager().getVoucher(voucherId);

        if (voucher == null) {
            plugin.getMessageUtil().sendMessage(sender, "voucher.not-found", "id", voucherId);
            return true;
        }

        plugin.getVoucherManager().deleteVoucher(voucherId);
        plugin.getMessageUtil().sendMessage(sender, "voucher.deleted", "id", voucherId);

        return true;
    }

    private boolean handleStats(CommandSender sender, String[] args) {
        if (!sender.hasPermission("voucher.admin")) {
            plugin.getMessageUtil().sendMessage(sender, "no-permission");
            return true;
        }

        plugin.getMessageUtil().sendStatsMessage(sender);

        return true;
    }

    /**
     * Prints one voucher's fields, one per line, in the same one-decimal amount format as the
     * list.
     */
    private boolean handleInfo(CommandSender sender, String[] args) {
        if (!sender.hasPermission("voucher.admin")) {
            plugin.getMessageUtil().sendMessage(sender, "no-permission");
            return true;
        }

        if (args.length < 2) {
            plugin.getMessageUtil().sendMessage(sender, "invalid-args", "usage", "/voucher info <voucher_id>");
            return true;
        }

        String voucherId = args[1];
        Voucher voucher = plugin.getVoucherManager().getVoucher(voucherId);

        if (voucher == null) {
            plugin.getMessageUtil().sendMessage(sender, "voucher.not-found", "id", voucherId);
            return true;
        }

        plugin.getMessageUtil().sendMessage(sender, plugin.getMessageUtil().colorize("&6&l=== VOUCHER INFO ==="));
        plugin.getMessageUtil().sendMessage(sender, plugin.getMessageUtil().colorize("&7ID: &e" + voucher.getId()));
        plugin.getMessageUtil().sendMessage(sender,
                plugin.getMessageUtil().colorize("&7Type: &e" + voucher.getType().getDisplayName()));
        plugin.getMessageUtil().sendMessage(sender,
                plugin.getMessageUtil().colorize("&7Amount: &e" + String.format("%.1f", voucher.getAmount())));
        // Uses show as current/max, for example 2/5. A voucher created with "unlimited" shows its
        // max as 2147483647.
        plugin.getMessageUtil().sendMessage(sender,
                plugin.getMessageUtil()
                        .colorize("&7Uses: &e" + voucher.getCurrentUses() + "/" + voucher.getMaxUses()));
        plugin.getMessageUtil().sendMessage(sender, plugin.getMessageUtil().colorize("&7Creator: &e" + voucher.getCreator()));
        // createdAt is read as epoch milliseconds and printed with Date.toString in the server's
        // default time zone.
        plugin.getMessageUtil().sendMessage(sender,
                plugin.getMessageUtil().colorize("&7Created: &e" + new Date(voucher.getCreatedAt()).toString()));
        plugin.getMessageUtil().sendMessage(sender, plugin.getMessageUtil().colorize("&7Status: " + (voucher.canBeUsed() ? "&aActive" : "&cInactive")));

        return true;
    }

    /**
     * The config is reloaded before the vouchers, and the success message is sent once both calls
     * return.
     */
    private boolean handleReload(CommandSender sender, String[] args) {
        if (!sender.hasPermission("voucher.admin")) {
            plugin.getMessageUtil().sendMessage(sender, "no-permission");
            return true;
        }

        plugin.getConfigManager().reloadConfig();
        plugin.getVoucherManager().reloadVouchers();

        plugin.getMessageUtil().sendMessage(sender, "reload-success");
        return true;
    }

    /**
     * Needs both voucher.admin and a player sender before the main menu is opened.
     */
    private boolean handleGUI(CommandSender sender, String[] args) {
        if (!sender.hasPermission("voucher.admin")) {
            plugin.getMessageUtil().sendMessage(sender, "no-permission");
            return true;
        }

        if (!(sender instanceof Player)) {
            plugin.getMessageUtil().sendMessage(sender, "player-only");
            return true;
        }

        Player player = (Player) sender;
        plugin.getVoucherGUI().openMainMenu(player);
        return true;
    }

    private boolean sendHelpMessage(CommandSender sender) {
        plugin.getMessageUtil().sendHelpMessage(sender);
        return true;
    }

    /**
     * Suggestions depend on the argument position: a subcommand first, then a type, player or
     * voucher id, then an amount, then a uses count. A sender without voucher.use gets nothing.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("voucher.use")) {
            return new ArrayList<>();
        }

        if (args.length == 1) {
            List<String> subcommands = Arrays.asList("create", "give", "list", "delete", "stats", "info", "reload",
                    "gui", "help");
            // Matching is a case-insensitive prefix test, so "de" suggests only delete.
            return subcommands.stream()
                    .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        if (args.length == 2) {
            String subCommand = args[0].toLowerCase();
            switch (subCommand) {
                case "create":
                    // Types are offered under the same permissions handleCreate checks, so a
                    // sender sees only the types they may create.
                    List<String> types = new ArrayList<>();
                    if (sender.hasPermission("voucher.create.money"))
                        types.add("money");
                    if (sender.hasPermission("voucher.create.exp"))
                        types.add("exp");
                    if (sender.hasPermission("voucher.admin"))
                        types.add("commands");
                    return types.stream()
                            .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                            .collect(Collectors.toList());
                case "give":
                    return Bukkit.getOnlinePlayers().stream()
                            .map(Player::getName)
                            .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                            .collect(Collectors.toList());
                case "delete":
                case "info":
                    // Stored voucher ids are suggested for both delete and info. Other subcommands
                    // fall out of the switch to the checks below and end with an empty list.
                    return plugin.getVoucherManager().getAllVouchers().keySet().stream()
                            .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                            .collect(Collectors.toList());
            }
        }

        // Amount suggestions depend on the type already typed and are not filtered by a prefix. An
        // unknown type gets none.
        if (args.length == 3 && "create".equals(args[0].toLowerCase())) {
            String type = args[1].toLowerCase();
            if ("money".equals(type)) {
                return Arrays.asList("100", "500", "1000", "5000", "10000");
            } else if ("exp".equals(type)) {
                return Arrays.asList("1", "5", "10", "25", "50");
            } else if ("commands".equals(type)) {
                return Arrays.asList("1");
            }
        }

        if (args.length == 4 && "create".equals(args[0].toLowerCase())) {
            // "unlimited" is the word handleCreate turns into the largest use count.
            return Arrays.asList("1", "5", "10", "25", "unlimited");
        }

        // Positions past the fourth argument, and any position not matched above, get no
        // suggestions.
        return new ArrayList<>();
    }
}
