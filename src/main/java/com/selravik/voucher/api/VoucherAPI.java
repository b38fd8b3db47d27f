/*
 * Exposes voucher operations to other plugins as one object that forwards each call to the
 * plugin's voucher manager, database manager or the static VoucherEvents registry. Handing out a
 * voucher item is the only work done here rather than passed on: the item is built from the
 * voucher and either added to the player's inventory or dropped at their feet. Listener
 * registration goes to VoucherEvents' static lists, so every VoucherAPI instance shares the same
 * listeners.
 */
package com.selravik.voucher.api;

import com.selravik.voucher.PremiumVoucher;
import com.selravik.voucher.models.Voucher;
import com.selravik.voucher.models.VoucherType;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class VoucherAPI {

    /**
     * Source of the voucher manager, database manager, description and enabled flag every method
     * reads; getPlugin returns this same instance.
     */
    private final PremiumVoucher plugin;

    public VoucherAPI(PremiumVoucher plugin) {
        this.plugin = plugin;
    }

    public Voucher createVoucher(VoucherType type, double amount, int maxUses, String creator) {
        return plugin.getVoucherManager().createVoucher(type, amount, maxUses, creator);
    }

    public Voucher createCustomVoucher(String displayName, List<String> lore, Material material,
            VoucherType type, double amount, int maxUses, String creator) {
        return plugin.getVoucherManager().createCustomVoucher(displayName, lore, material, type, amount,
                maxUses, creator);
    }

    /**
     * A new item is built from the voucher on every call. When firstEmpty reports -1 (no empty
     * slot), the item is dropped at the player's location instead of being added. Every path
     * returns true, so callers cannot tell an inventory add from a drop.
     */
    public boolean giveVoucher(Player player, Voucher voucher) {
        ItemStack voucherItem = voucher.toItemStack();

        if (player.getInventory().firstEmpty() == -1) {
            player.getWorld().dropItemNaturally(player.getLocation(), voucherItem);
        } else {
            player.getInventory().addItem(voucherItem);
        }

        return true;
    }

    /**
     * Returns false only when no voucher has that id; otherwise it returns giveVoucher's result,
     * which is always true.
     */
    public boolean giveVoucherById(Player player, String voucherId) {
        Voucher voucher = getVoucher(voucherId);
        if (voucher == null)
            return false;

        return giveVoucher(player, voucher);
    }

    public boolean redeemVoucher(Player player, ItemStack item) {
        return plugin.getVoucherManager().redeemVoucher(player, item);
    }

    public Voucher getVoucher(String id) {
        return plugin.getVoucherManager().getVoucher(id);
    }

    public Map<String, Voucher> getAllVouchers() {
        return plugin.getVoucherManager().getAllVouchers();
    }

    /**
     * The lookup runs first, so an unknown id returns false without calling the manager's delete.
     */
    public boolean deleteVoucher(String id) {
        Voucher voucher = getVoucher(id);
        if (voucher == null)
            return false;

        plugin.getVoucherManager().deleteVoucher(id);
        return true;
    }

    public boolean isVoucher(ItemStack item) {
        return plugin.getVoucherManager().isVoucherItem(item);
    }

    public String getVoucherIdFromItem(ItemStack item) {
        return plugin.getVoucherManager().getVoucherIdFromItem(item);
    }

    public boolean hasCooldown(UUID playerUuid, String voucherId) {
        return plugin.getDatabaseManager().hasCooldown(playerUuid, voucherId);
    }

    public void setCooldown(UUID playerUuid, String voucherId, long expiresAt) {
        plugin.getDatabaseManager().setCooldown(playerUuid, voucherId, expiresAt);
    }

    public Map<String, Object> getStatistics() {
        return plugin.getVoucherManager().getStats();
    }

    public ItemStack createVoucherItem(String voucherId) {
        return plugin.getVoucherManager().getVoucherItem(voucherId);
    }

    /**
     * Registering the same listener twice keeps a single entry, because VoucherEvents checks for
     * it before adding.
     */
    public void registerRedemptionListener(VoucherRedemptionListener listener) {
        VoucherEvents.registerListener(listener);
    }

    public void unregisterRedemptionListener(VoucherRedemptionListener listener) {
        VoucherEvents.unregisterListener(listener);
    }

    public PremiumVoucher getPlugin() {
        return plugin;
    }

    /**
     * The version comes from the plugin's description.
     */
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    public boolean isEnabled() {
        return plugin.isEnabled();
    }
}
