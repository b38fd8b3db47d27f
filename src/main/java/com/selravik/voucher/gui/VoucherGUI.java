/*
 * Builds the admin chest menus for vouchers (main, list, create and statistics) and reacts to
 * clicks in them. Each open method fills a fresh inventory, shows it to the player and records in
 * openGuis, keyed by UUID, which menu that player is in. The click listener reads that record,
 * cancels the click and sends it to the matching handler, which acts by slot number or by the
 * clicked item. Closing any inventory clears the record, so clicks are handled only while a menu
 * opened here is showing. The create handler charges players without admin rights money or levels
 * before it makes a voucher through the voucher manager and hands it over.
 */
package com.selravik.voucher.gui;

import com.selravik.voucher.PremiumVoucher;
import com.selravik.voucher.models.Voucher;
import com.selravik.voucher.models.VoucherType;
import com.selravik.voucher.utils.EXPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class VoucherGUI implements Listener {

    private final PremiumVoucher plugin;
    /**
     * The menu each player is in: one of "main", "list", "create" or "stats", the same keys
     * onInventoryClick switches on.
     */
    private final Map<UUID, String> openGuis = new HashMap<>();

    /**
     * Registers itself for click and close events as soon as it is built, so the handlers below
     * run without any other setup.
     */
    public VoucherGUI(PremiumVoucher plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void openMainMenu(Player player) {
        // The permission check is made here only; the other open methods do not repeat it and are
        // reached through this menu's buttons.
        if (!player.hasPermission("voucher.admin")) {
            plugin.getMessageUtil().sendMessage(player, "no-permission");
            return;
        }

        // Six rows of nine; the button slots 10, 13, 16 and 31 must match the cases in
        // handleMainMenuClick.
        Inventory gui = Bukkit.createInventory(null, 54, "§6§lPremium Voucher Manager");

        ItemStack createButton = createGuiItem(Material.EMERALD, "§a§lCreate Voucher", 
            "§7Click to create a new voucher", "§8Right-click for quick create menu");
        gui.setItem(10, createButton);

        ItemStack listButton = createGuiItem(Material.BOOK, "§e§lManage Vouchers", 
            "§7View and manage existing vouchers", "§8Click to open voucher list");
        gui.setItem(13, listButton);

        ItemStack statsButton = createGuiItem(Material.PAPER, "§b§lStatistics", 
            "§7View voucher usage statistics");
        gui.setItem(16, statsButton);

        ItemStack settingsButton = createGuiItem(Material.REDSTONE, "§c§lSettings", 
            "§7Configure plugin settings");
        gui.setItem(31, settingsButton);

        // Empty slots get a pane named with a single space, so hovering shows no item name; clicks
        // on panes match no case in the handler.
        ItemStack glass = createGuiItem(Material.LIGHT_GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) {
            if (gui.getItem(i) == null) {
                gui.setItem(i, glass);
            }
        }

        player.openInventory(gui);
        // Written after openInventory because opening a new inventory closes the old one and fires
        // onInventoryClose, which removes the entry; writing it earlier would lose it.
        openGuis.put(player.getUniqueId(), "main");
    }

    public void openVoucherList(Player player) {
        Map<String, Voucher> vouchers = plugin.getVoucherManager().getAllVouchers();
        
        // Enough rows for every voucher plus the navigation row, at least two rows, at most six. For
        // example, 20 vouchers give (3 + 1) * 9 = 36 slots.
        int size = Math.max(18, ((vouchers.size() + 8) / 9 + 1) * 9);
        // Clamped to the largest chest size, so extra vouchers go unshown: 50 vouchers give (58 /
        // 9 + 1) * 9 = 63, cut to 54, and only 45 of them fit above the navigation row.
        if (size > 54) size = 54;
        
        Inventory gui = Bukkit.createInventory(null, size, "§6§lVoucher List");

        int slot = 0;
        for (Voucher voucher : vouchers.values()) {
            // The bottom row is kept for navigation. With 36 slots, vouchers fill slots 0 to 26.
            if (slot >= size - 9) break;
            
            ItemStack item = voucher.toItemStack();
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // A voucher item may have no lore, so a new list is started and the admin hints
                // are added below whatever lore exists.
                List<String> lore = meta.getLore();
                if (lore == null) lore = new ArrayList<>();
                
                lore.add("§7");
                lore.add("§e§lADMIN ACTIONS:");
                lore.add("§7Left-click: §aGet voucher");
                lore.add("§7Right-click: §cDelete voucher");
                lore.add("§7Shift-click: §bEdit voucher");
                
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
            
            // Slots are filled in the map's iteration order, one voucher per slot.
            gui.setItem(slot++, item);
        }

        if (size > 9) {
            ItemStack backButton = createGuiItem(Material.ARROW, "§c§lBack", "§7Return to main menu");
            // Centre of the bottom row; with 36 slots this is slot 31.
            gui.setItem(size - 5, backButton);
        }

        player.openInventory(gui);
        openGuis.put(player.getUniqueId(), "list");
    }

    public void openCreateMenu(Player player) {
        // Three rows; slots 10, 13, 16 and 22 must match the cases in handleCreateMenuClick.
        Inventory gui = Bukkit.createInventory(null, 27, "§6§lCreate Voucher");

        ItemStack moneyVoucher = createGuiItem(Material.GOLD_INGOT, "§6§lMoney Voucher", 
            "§7Create a money voucher", "§8Click to set amount");
        gui.setItem(10, moneyVoucher);

        ItemStack expVoucher = createGuiItem(Material.EXPERIENCE_BOTTLE, "§a§lEXP Voucher", 
            "§7Create an experience voucher", "§8Click to set amount");
        gui.setItem(13, expVoucher);

        ItemStack cmdVoucher = createGuiItem(Material.COMMAND_BLOCK, "§d§lCommand Voucher", 
            "§7Create a command voucher", "§8Click to configure commands");
        gui.setItem(16, cmdVoucher);

        ItemStack backButton = createGuiItem(Material.ARROW, "§c§lBack", "§7Return to main menu");
        gui.setItem(22, backButton);

        ItemStack glass = createGuiItem(Material.LIGHT_GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) {
            if (gui.getItem(i) == null) {
                gui.setItem(i, glass);
            }
        }

        player.openInventory(gui);
        openGuis.put(player.getUniqueId(), "create");
    }

    public void openStatsMenu(Player player) {
        Inventory gui = Bukkit.createInventory(null, 27, "§b§lVoucher Statistics");

        // Missing keys fall back to 0, so an empty statistics map still fills every field.
        Map<String, Object> stats = plugin.getVoucherManager().getStats();

        ItemStack totalItem = createGuiItem(Material.BOOK, "§e§lTotal Vouchers", 
            "§7Amount: §f" + stats.getOrDefault("total_vouchers", 0));
        gui.setItem(10, totalItem);

        ItemStack redeemedItem = createGuiItem(Material.EMERALD, "§a§lTotal Redeemed", 
            "§7Amount: §f" + stats.getOrDefault("total_usage", 0));
        gui.setItem(12, redeemedItem);

        // Money is shown with two decimals and EXP with none; for example 1500.0 shows as
        // "1500.00" and 250.0 as "250".
        Double moneyGivenObj = (Double) stats.get("total_money_given");
        double moneyGiven = moneyGivenObj != null ? moneyGivenObj : 0.0;
        ItemStack moneyItem = createGuiItem(Material.GOLD_INGOT, "§6§lMoney Given", 
            "§7Amount: §f" + String.format("%.2f", moneyGiven));
        gui.setItem(14, moneyItem);

        Double expGivenObj = (Double) stats.get("total_exp_given");
        double expGiven = expGivenObj != null ? expGivenObj : 0.0;
        ItemStack expItem = createGuiItem(Material.EXPERIENCE_BOTTLE, "§b§lEXP Given", 
            "§7Amount: §f" + String.format("%.0f", expGiven));
        gui.setItem(16, expItem);

        ItemStack backButton = createGuiItem(Material.ARROW, "§c§lBack", "§7Return to main menu");
        gui.setItem(22, backButton);

        ItemStack glass = createGuiItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < gui.getSize(); i++) {
            if (gui.getItem(i) == null) {
                gui.setItem(i, glass);
            }
        }

        player.openInventory(gui);
        openGuis.put(player.getUniqueId(), "stats");
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();
        String currentGui = openGuis.get(player.getUniqueId());
        
        // Players with no recorded menu are left alone, so ordinary inventories are never
        // cancelled.
        if (currentGui == null) return;
        
        // Cancelled before any other check, so no item can be taken or moved while a menu is open,
        // not even in the player's own inventory.
        event.setCancelled(true);
        // Buttons act only in the menu itself, not in the player's own inventory below it.
        if (!event.getInventory().equals(event.getClickedInventory())) return;
        
        ItemStack clickedItem = event.getCurrentItem();
        // Clicks on empty slots do nothing.
        if (clickedItem == null || clickedItem.getType() == Material.AIR) return;

        switch (currentGui) {
            case "main":
                handleMainMenuClick(player, event);
                break;
            case "list":
                handleVoucherListClick(player, event);
                break;
            case "create":
                handleCreateMenuClick(player, event);
                break;
            case "stats":
                handleStatsMenuClick(player, event);
                break;
        }
    }

    private void handleMainMenuClick(Player player, InventoryClickEvent event) {
        // The slot is an index into the menu itself, since onInventoryClick has already returned
        // for clicks in any other inventory.
        int slot = event.getSlot();
        
        switch (slot) {
            case 10:
                openCreateMenu(player);
                break;
            case 13:
                openVoucherList(player);
                break;
            case 16:
                openStatsMenu(player);
                break;
            // The settings button only sends a message; no menu is opened.
            case 31:
                player.sendMessage(plugin.getMessageUtil().colorize("§eSettings menu coming soon!"));
                break;
        }
    }

    private void handleVoucherListClick(Player player, InventoryClickEvent event) {
        ItemStack clickedItem = event.getCurrentItem();
        
        if (clickedItem.getType() == Material.ARROW) {
            openMainMenu(player);
            return;
        }

        // Maps the clicked item back to its stored voucher id; items that give no id, such as
        // empty lines of the list, are ignored.
        String voucherId = plugin.getVoucherManager().getVoucherIdFromItem(clickedItem);
        if (voucherId == null) return;

        Voucher voucher = plugin.getVoucherManager().getVoucher(voucherId);
        // Returns quietly when the id no longer maps to a voucher.
        if (voucher == null) return;

        // Shift-clicks also count as left/right clicks, so they are checked first
        if (event.isShiftClick()) {
            player.sendMessage(plugin.getMessageUtil().colorize("§eEdit feature coming soon!"));
        } else if (event.isLeftClick()) {
            // Gives a clone so the displayed item stays in the menu; it is dropped when no slot is free.
            ItemStack copy = clickedItem.clone();
            if (!player.getInventory().addItem(copy).isEmpty()) {
                player.getWorld().dropItemNaturally(player.getLocation(), copy);
            }
            player.sendMessage(plugin.getMessageUtil().colorize("§aVoucher added to your inventory!"));
        } else if (event.isRightClick()) {
            // After deleting, the list is rebuilt and reopened so the removed item disappears from
            // the menu.
            plugin.getVoucherManager().deleteVoucher(voucherId);
            player.sendMessage(plugin.getMessageUtil().colorize("§cVoucher deleted!"));
            openVoucherList(player);
        }
    }

    private void handleCreateMenuClick(Player player, InventoryClickEvent event) {
        int slot = event.getSlot();
        
        switch (slot) {
            case 10:
                // Quick create uses fixed values: 1000 money, 100 EXP or a single command entry,
                // each with one use.
                createQuickVoucher(player, VoucherType.MONEY, 1000, 1);
                break;
            case 13:
                createQuickVoucher(player, VoucherType.EXP, 100, 1);
                break;
            case 16:
                createQuickVoucher(player, VoucherType.COMMANDS, 1, 1);
                break;
            case 22:
                openMainMenu(player);
                break;
        }
    }

    private void handleStatsMenuClick(Player player, InventoryClickEvent event) {
        int slot = event.getSlot();
        
        if (slot == 22) {
            openMainMenu(player);
        }
    }

    private void createQuickVoucher(Player player, VoucherType type, double amount, int uses) {
        // Holders of voucher.admin or voucher.create.* skip every check and charge and go straight
        // to creation.
        if (!player.hasPermission("voucher.admin") && !player.hasPermission("voucher.create.*")) {
            if (type == VoucherType.MONEY) {
                if (!plugin.getConfigManager().isPlayerMoneyCreationEnabled()) {
                    plugin.getMessageUtil().sendMessage(player, "player-creation.type-disabled", 
                        "type", type.getDisplayName());
                    return;
                }
                
                double feePercentage = plugin.getConfigManager().getMoneyCreationFeePercentage();
                // The fee is a fraction added on top of the amount: 1000 with a fee of 0.1 costs
                // 1000 * 1.1 = 1100.
                double totalCost = amount * (1.0 + feePercentage);
                
                if (plugin.getEconomy().getBalance(player) < totalCost) {
                    plugin.getMessageUtil().sendInsufficientMoney(player, totalCost);
                    return;
                }
                
                // Withdrawn only after the balance check above has passed, and before the voucher
                // is created.
                plugin.getEconomy().withdrawPlayer(player, totalCost);
                plugin.getMessageUtil().sendMoneyDeducted(player, totalCost);
                
            } else if (type == VoucherType.EXP) {
                if (!plugin.getConfigManager().isPlayerExpCreationEnabled()) {
                    plugin.getMessageUtil().sendMessage(player, "player-creation.type-disabled", 
                        "type", type.getDisplayName());
                    return;
                }
                
                double feePercentage = plugin.getConfigManager().getExpCreationFeePercentage();
                // Rounded up so a partial level is still charged: 100 with a fee of 0.125 gives
                // 112.5, which becomes 113.
                int totalCost = (int) Math.ceil(EXPUtils.calculateCostWithFee(amount, feePercentage));
                
                // Charged in levels, which the voucher pays out and the messages name, as
                // /voucher create does.
                if (!EXPUtils.takePlayerLevels(player, totalCost)) {
                    plugin.getMessageUtil().sendInsufficientExp(player, totalCost);
                    return;
                }
                
                plugin.getMessageUtil().sendExpDeducted(player, totalCost);
                
            } else if (type == VoucherType.COMMANDS) {
                // Command vouchers cannot be made by players without these permissions; they get a
                // refusal and nothing is charged.
                plugin.getMessageUtil().sendMessage(player, "no-permission-create-type", 
                    "type", type.getDisplayName());
                return;
            }
        }

        // The creating player's name is stored with the voucher.
        Voucher voucher = plugin.getVoucherManager().createVoucher(type, amount, uses, player.getName());
        // Adds the item, or drops it at the player when no slot is free.
        plugin.getVoucherAPI().giveVoucher(player, voucher);

        player.sendMessage(plugin.getMessageUtil().colorize("§aCreated and gave you a " + type.getDisplayName() + " voucher!"));
        // Closing fires onInventoryClose, which clears this player's menu record.
        player.closeInventory();
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Also fires when one menu replaces another; the open methods record the new menu after
        // this runs.
        openGuis.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Colours the name and every lore line, and sets lore only when at least one line is given;
     * when the item has no meta it is returned plain.
     */
    private ItemStack createGuiItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getMessageUtil().colorize(name));
            if (lore.length > 0) {
                List<String> loreList = new ArrayList<>();
                for (String line : lore) {
                    loreList.add(plugin.getMessageUtil().colorize(line));
                }
                meta.setLore(loreList);
            }
            item.setItemMeta(meta);
        }
        return item;
    }
}
