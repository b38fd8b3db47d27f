/*
 * Keeps an in-memory map of vouchers keyed by ID, backed by the database manager, and turns
 * voucher items in a player's inventory into rewards. Creation builds a Voucher, saves it, caches
 * it and, for the default builder, fires an API event. Lookups try the cache first and fall back
 * to the database. Redemption reads the ID tag from the item and runs its checks in a fixed order:
 * known voucher, usable, cooldown, then a cancellable API event. It then pays out by type, and
 * only on success counts the use, records it, sets a cooldown and rewrites or removes the item.
 */
package com.selravik.voucher.managers;

import com.selravik.voucher.PremiumVoucher;
import com.selravik.voucher.api.VoucherEvents;
import com.selravik.voucher.models.Voucher;
import com.selravik.voucher.models.VoucherType;
import com.selravik.voucher.utils.EXPUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class VoucherManager {
    
    private final PremiumVoucher plugin;
    /**
     * Cache of vouchers by ID; filled at construction, on creation, by reloads and by getVoucher
     * on a database hit, and entries leave only through deleteVoucher or a reload.
     */
    private final Map<String, Voucher> loadedVouchers;
    
    public VoucherManager(PremiumVoucher plugin) {
        this.plugin = plugin;
        this.loadedVouchers = new HashMap<>();
        
        // Only load vouchers if database is connected
        if (plugin.getDatabaseManager() != null && plugin.getDatabaseManager().isConnected()) {
            loadVouchersFromDatabase();
        } else {
            // When skipped, the cache starts empty and vouchers are pulled in one at a time by
            // getVoucher until reloadVouchers runs.
            plugin.getLogger().warning("Database not connected yet, skipping initial voucher load.");
        }
    }
    
    /**
     * Sets a per-type default name and material; only MONEY and EXP are set to glow here, COMMANDS
     * keeps whatever the Voucher constructor gave it. The created event fires after the voucher is
     * saved and cached.
     */
    public Voucher createVoucher(VoucherType type, double amount, int maxUses, String creator) {
        String id = generateVoucherId();
        Voucher voucher = new Voucher(id, type, amount, maxUses);
        voucher.setCreator(creator);
        
        // Set default display name based on type
        switch (type) {
            case MONEY:
                voucher.setDisplayName("§6§l💰 MONEY VOUCHER");
                voucher.setMaterial(Material.GOLD_INGOT);
                voucher.setGlowing(true);
                break;
            case EXP:
                voucher.setDisplayName("§a§l✦ EXP VOUCHER");
                voucher.setMaterial(Material.EXPERIENCE_BOTTLE);
                voucher.setGlowing(true);
                break;
            case COMMANDS:
                voucher.setDisplayName("§d§l⚡ COMMAND VOUCHER");
                voucher.setMaterial(Material.COMMAND_BLOCK);
                break;
        }
        
        // Save to database
        plugin.getDatabaseManager().saveVoucher(voucher);
        
        // Cache it
        loadedVouchers.put(voucher.getId(), voucher);
        
        // Fire event
        VoucherEvents.callCreatedEvent(voucher, creator);
        
        return voucher;
    }
    
    /**
     * Follows the same save-then-cache path as createVoucher, but the look comes from the caller
     * instead of the per-type defaults, and glow is always set on.
     */
    public Voucher createCustomVoucher(String displayName, List<String> lore, Material material,
                                      VoucherType type, double amount, int maxUses, String creator) {
        String id = generateVoucherId();
        Voucher voucher = new Voucher(id, type, amount, maxUses);
        voucher.setDisplayName(displayName);
        voucher.setLore(lore);
        voucher.setMaterial(material);
        voucher.setCreator(creator);
        voucher.setGlowing(true);
        
        // Save to database
        plugin.getDatabaseManager().saveVoucher(voucher);
        
        // Cache it
        loadedVouchers.put(voucher.getId(), voucher);
        
        return voucher;
    }
    
    /**
     * Returns true only when the reward was given and the use counted. A null ID means the item
     * carries no voucher tag and returns false with no message. Every later failure sends its own
     * message key and fires a failed event with a reason string.
     */
    public boolean redeemVoucher(Player player, ItemStack item) {
        String voucherId = getVoucherIdFromItem(item);
        if (voucherId == null) return false;
        
        Voucher voucher = getVoucher(voucherId);
        if (voucher == null) {
            plugin.getMessageUtil().sendMessage(player, "voucher.invalid");
            return false;
        }
        
        // Check if voucher can be used
        if (!voucher.canBeUsed()) {
            // canBeUsed is false here, so a voucher that is not expired is taken to be out of
            // uses; the same isExpired result picks both the event reason and the message key.
            String reason = voucher.isExpired() ? "expired" : "no-uses-left";
            if (voucher.isExpired()) {
                plugin.getMessageUtil().sendMessage(player, "voucher.expired");
            } else {
                plugin.getMessageUtil().sendMessage(player, "voucher.no-uses-left");
            }
            VoucherEvents.callRedemptionFailedEvent(player, voucher, reason);
            return false;
        }
        
        // Check cooldown
        if (!player.hasPermission("voucher.bypass") && 
            plugin.getDatabaseManager().hasCooldown(player.getUniqueId(), voucherId)) {
            plugin.getMessageUtil().sendMessage(player, "voucher.cooldown");
            VoucherEvents.callRedemptionFailedEvent(player, voucher, "cooldown");
            return false;
        }
        
        // Fire pre-redemption event
        if (!VoucherEvents.callRedeemEvent(player, voucher)) {
            VoucherEvents.callRedemptionFailedEvent(player, voucher, "cancelled-by-api");
            return false;
        }
        
        // Process redemption
        boolean success = processVoucherRedemption(player, voucher);
        
        // The use is counted and saved only after the payout succeeded, so a failed payout (no
        // economy, or no command succeeding) leaves the use count unchanged.
        if (success) {
            // Update voucher
            voucher.incrementUse();
            plugin.getDatabaseManager().saveVoucher(voucher);
            
            // Record usage
            plugin.getDatabaseManager().recordVoucherUsage(voucherId, player.getUniqueId(), 
                player.getName(), voucher.getType(), voucher.getAmount());
            plugin.getMessageUtil().logRedemption(player, voucherId, voucher.getType().getDisplayName(), voucher.getAmount());
            
            // Set cooldown
            long cooldown = plugin.getConfigManager().getVoucherCooldown();
            // A value of zero or less means no cooldown; otherwise the stored expiry is
            // System.currentTimeMillis() plus the configured value as is, with no unit conversion.
            if (cooldown > 0) {
                plugin.getDatabaseManager().setCooldown(player.getUniqueId(), voucherId, 
                    System.currentTimeMillis() + cooldown);
            }
            
            // Play sound
            playSound(player, voucher.getSound());
            
            // Send success message
            String message = plugin.getMessageUtil().getMessage("voucher.redeemed", "")
                    .replace("{type}", voucher.getType().getDisplayName())
                    .replace("{amount}", String.valueOf(voucher.getAmount()));
            // {amount} is the raw double, so an amount of 100 shows as 100.0.
            player.sendMessage(message);
            
            // Handle item removal/update
            handleItemAfterRedemption(player, item, voucher);
            
            // Fire success event
            VoucherEvents.callRedeemedEvent(player, voucher);
            
            return true;
        } else {
            VoucherEvents.callRedemptionFailedEvent(player, voucher, "processing-failed");
            return false;
        }
    }
    
    /**
     * Must run after incrementUse so hasUsesLeft and toItemStack see the use just taken. Slots are
     * scanned from index 0 and only the first item carrying the same voucher ID is changed;
     * matching is by ID alone, since every copy of a voucher shares one ID and one use count.
     */
    private void handleItemAfterRedemption(Player player, ItemStack item, Voucher voucher) {
        PlayerInventory inventory = player.getInventory();
        
        // Debug
        plugin.getMessageUtil().sendDebugMessage("Handling item after redemption - Voucher has uses left: " + voucher.hasUsesLeft());
        
        if (!voucher.hasUsesLeft()) {
            // Remove item completely - voucher is exhausted
            plugin.getMessageUtil().sendDebugMessage("Voucher exhausted, removing item");
            
            // Find and remove this exact voucher item
            for (int i = 0; i < inventory.getSize(); i++) {
                ItemStack invItem = inventory.getItem(i);
                if (isSameVoucherItem(invItem, item)) {
                    // A stack of several copies loses one item; the rest keep the same ID, which
                    // now points at an exhausted voucher.
                    if (invItem.getAmount() > 1) {
                        // Decrease stack size
                        invItem.setAmount(invItem.getAmount() - 1);
                        inventory.setItem(i, invItem);
                    } else {
                        // Remove the item completely
                        inventory.setItem(i, null);
                    }
                    break; // Only remove one instance
                }
            }
        } else {
            // Replace the item with a freshly built voucher item
            plugin.getMessageUtil().sendDebugMessage("Voucher still has uses, updating item");
            
            // Update the item in place
            for (int i = 0; i < inventory.getSize(); i++) {
                ItemStack invItem = inventory.getItem(i);
                if (isSameVoucherItem(invItem, item)) {
                    // With a stack of 3, slot i keeps 2 of the old items and one rebuilt item goes
                    // into the inventory separately.
                    if (invItem.getAmount() > 1) {
                        // Split stack if needed
                        invItem.setAmount(invItem.getAmount() - 1);
                        inventory.setItem(i, invItem);
                        
                        // Add the updated voucher item separately, or drop it when no slot is free
                        ItemStack updatedVoucher = voucher.toItemStack();
                        // addItem returns a map of the items it could not place, so a non-empty
                        // map means no room was left.
                        if (!inventory.addItem(updatedVoucher).isEmpty()) {
                            player.getWorld().dropItemNaturally(player.getLocation(), updatedVoucher);
                        }
                    } else {
                        // Replace directly
                        ItemStack updatedVoucher = voucher.toItemStack();
                        // A single item is swapped in the same slot, so it keeps its position in
                        // the inventory.
                        inventory.setItem(i, updatedVoucher);
                    }
                    break;
                }
            }
        }
        
        // Force inventory update
        player.updateInventory();
    }
    
    /**
     * Two items match when both carry a voucher ID tag and the IDs are equal; a null item, or two
     * untagged items, never match.
     */
    private boolean isSameVoucherItem(ItemStack item1, ItemStack item2) {
        if (item1 == null || item2 == null) return false;
        
        // Get voucher IDs from both items
        String id1 = getVoucherIdFromItem(item1);
        String id2 = getVoucherIdFromItem(item2);
        
        return id1 != null && id1.equals(id2);
    }
    
    /**
     * Dispatches on the voucher type; the boolean returned decides whether the use is counted.
     */
    private boolean processVoucherRedemption(Player player, Voucher voucher) {
        switch (voucher.getType()) {
            case MONEY:
                return giveMoney(player, voucher.getAmount());
            case EXP:
                return giveExp(player, voucher.getAmount());
            case COMMANDS:
                return executeCommands(player, voucher.getCommands());
            default:
                return false;
        }
    }
    
    /**
     * Returns false when no economy provider is set, which turns into a processing-failed
     * redemption.
     */
    private boolean giveMoney(Player player, double amount) {
        if (plugin.getEconomy() == null) return false;
        
        plugin.getEconomy().depositPlayer(player, amount);
        plugin.getMessageUtil().sendDebugMessage("Gave $" + amount + " to " + player.getName());
        return true;
    }
    
    /**
     * The voucher amount is passed on as levels and the method always reports success, so EXP
     * redemptions can fail only in the earlier checks.
     */
    private boolean giveExp(Player player, double levels) {
        plugin.getMessageUtil().sendDebugMessage("Giving " + levels + " levels to " + player.getName());
        
        EXPUtils.givePlayerLevels(player, levels);
        
        plugin.getMessageUtil().sendDebugMessage("Successfully gave " + levels + " levels to " + player.getName());
        return true;
    }
    
    private boolean executeCommands(Player player, List<String> commands) {
        // A COMMANDS voucher with no commands counts as failed, so no use is taken.
        if (commands == null || commands.isEmpty()) return false;
        
        boolean anySuccess = false;
        for (String command : commands) {
            // Placeholders are plain text replacements, e.g. "give {player} diamond 1" is sent
            // with the redeeming player's name in place of {player}.
            String processedCommand = command
                    .replace("{player}", player.getName())
                    .replace("{uuid}", player.getUniqueId().toString())
                    .replace("{world}", player.getWorld().getName());
            
            // Commands run as the console with the placeholders filled in. Every command is
            // dispatched even after one fails, and the result is true if any one succeeded, since
            // that one has already rewarded the player and the use must be counted.
            boolean success = Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), processedCommand);
            plugin.getMessageUtil().sendDebugMessage("Executed command: " + processedCommand + " (Success: " + success + ")");
            
            if (success) anySuccess = true;
        }
        
        return anySuccess;
    }
    
    /**
     * Sound names must match enum constant names; an unknown name falls back to the experience orb
     * pickup sound at full volume and normal pitch.
     */
    private void playSound(Player player, String soundName) {
        try {
            Sound sound = Sound.valueOf(soundName);
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        } catch (IllegalArgumentException e) {
            // Default sound if invalid
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
        }
    }
    
    /**
     * Vouchers are recognised only through a string stored under the premiumvoucher:voucher_id key
     * in the item's persistent data; items without meta or without that key give null.
     */
    public String getVoucherIdFromItem(ItemStack item) {
        if (item == null || item.getItemMeta() == null) return null;
        
        ItemMeta meta = item.getItemMeta();
        return meta.getPersistentDataContainer().get(
            new NamespacedKey("premiumvoucher", "voucher_id"), 
            PersistentDataType.STRING
        );
    }
    
    /**
     * Cache first, then the database; a found voucher is cached, but a miss is not, so each lookup
     * of an unknown ID queries the database again.
     */
    public Voucher getVoucher(String id) {
        Voucher voucher = loadedVouchers.get(id);
        if (voucher == null && plugin.getDatabaseManager() != null) {
            voucher = plugin.getDatabaseManager().loadVoucher(id);
            if (voucher != null) {
                loadedVouchers.put(id, voucher);
            }
        }
        return voucher;
    }
    
    /**
     * Removes from the cache before the database and always names "System" as the deleter in the
     * event.
     */
    public void deleteVoucher(String voucherId) {
        loadedVouchers.remove(voucherId);
        plugin.getDatabaseManager().deleteVoucher(voucherId);
        VoucherEvents.callDeletedEvent(voucherId, "System");
    }
    
    /**
     * Returns a copy, so callers such as the expire check can delete vouchers while iterating it.
     */
    public Map<String, Voucher> getAllVouchers() {
        return new HashMap<>(loadedVouchers);
    }
    
    /**
     * Between clear and reload the cache is empty; if loading throws, the error is logged inside
     * loadVouchersFromDatabase and the cache stays empty.
     */
    public void reloadVouchers() {
        loadedVouchers.clear();
        loadVouchersFromDatabase();
    }
    
    /**
     * Exceptions from the database are caught and logged here, so neither construction nor a
     * reload is aborted by them.
     */
    private void loadVouchersFromDatabase() {
        try {
            List<Voucher> vouchers = plugin.getDatabaseManager().loadAllVouchers();
            for (Voucher voucher : vouchers) {
                loadedVouchers.put(voucher.getId(), voucher);
            }
            plugin.getLogger().info("Loaded " + vouchers.size() + " vouchers from database.");
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to load vouchers from database: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * IDs combine the creation time in milliseconds with a whole number from 0 to 999, e.g.
     * VOUCHER_<millis>_417.
     */
    private String generateVoucherId() {
        return "VOUCHER_" + System.currentTimeMillis() + "_" + (int)(Math.random() * 1000);
    }
    
    /**
     * True for any item carrying the ID tag, even if no voucher with that ID exists.
     */
    public boolean isVoucherItem(ItemStack item) {
        return getVoucherIdFromItem(item) != null;
    }
    
    /**
     * Builds a fresh item from the stored voucher, or returns null when the ID is unknown.
     */
    public ItemStack getVoucherItem(String voucherId) {
        Voucher voucher = getVoucher(voucherId);
        return voucher != null ? voucher.toItemStack() : null;
    }
    
    /**
     * Stats come straight from the database, not from the cache.
     */
    public Map<String, Object> getStats() {
        return plugin.getDatabaseManager().getVoucherStats();
    }
}
