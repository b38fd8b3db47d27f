/*
 * Holds one voucher's settings and its running use count, and turns them into the item that
 * players carry. A voucher can be used while it has not expired and currentUses is below maxUses.
 * incrementUse only counts, so a caller checks canBeUsed first and saves the voucher afterwards.
 * The id, type, amount and maxUses are fixed at construction; every other field has a default and
 * can be changed later through its setter.
 */
package com.selravik.voucher.models;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * One voucher as DatabaseManager stores it. The item built by toItemStack carries the id in its
 * persistent data, which is how VoucherManager recognises it.
 */
public class Voucher {

    private final String id;
    private final VoucherType type;
    private final double amount;
    private final int maxUses;
    private int currentUses;
    private String displayName;
    /**
     * getLore returns this live list and setLore keeps the list it is given without copying, so an
     * edit to either list changes the voucher itself.
     */
    private List<String> lore = new ArrayList<>();
    private Material material = Material.PAPER;
    private String creator;
    /**
     * Defaults to the moment of construction. setCreatedAt overrides it.
     */
    private long createdAt = System.currentTimeMillis();
    // 0 means the voucher never expires.
    private long expiresAt;
    private boolean glowing;
    /**
     * Stored as a sound name string rather than a sound object.
     */
    private String sound = "ENTITY_EXPERIENCE_ORB_PICKUP";
    private List<String> commands = new ArrayList<>();

    public Voucher(String id, VoucherType type, double amount, int maxUses) {
        this.id = id;
        this.type = type;
        this.amount = amount;
        this.maxUses = maxUses;
        // The default name is the type's symbol, its display name and the word " Voucher".
        // setDisplayName replaces it.
        this.displayName = type.getSymbol() + " " + type.getDisplayName() + " Voucher";
    }

    public boolean isExpired() {
        // Any value of 0 or below means the voucher never expires. Because the test is strictly
        // greater, a voucher still counts as valid during the exact millisecond stored in
        // expiresAt.
        return expiresAt > 0 && System.currentTimeMillis() > expiresAt;
    }

    public boolean hasUsesLeft() {
        // With maxUses 2, the voucher is usable at 0 and 1 uses and used up at 2. A maxUses of 0
        // or below leaves it unusable from the start.
        return currentUses < maxUses;
    }

    public boolean canBeUsed() {
        return !isExpired() && hasUsesLeft();
    }

    public void incrementUse() {
        // Nothing here checks the count against maxUses. Callers test canBeUsed before
        // incrementing.
        currentUses++;
    }

    /**
     * The voucher's own lore comes first, then its amount and the uses left.
     */
    public ItemStack toItemStack() {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(displayName);
        // Copying the lore keeps the two lines added below out of the voucher's own list, so
        // repeated calls do not keep adding lines.
        List<String> itemLore = new ArrayList<>(lore);
        // The amount is a double, so 100 is shown as "100.0".
        itemLore.add("§7Amount: " + type.getSymbol() + amount);
        // For example, maxUses 2 and currentUses 1 give "Uses left: §f1/2".
        itemLore.add("§7Uses left: §f" + (maxUses - currentUses) + "/" + maxUses);
        meta.setLore(itemLore);
        if (glowing) {
            // The glint is only forced on. A voucher that is not glowing keeps the item's default
            // look.
            meta.setEnchantmentGlintOverride(true);
        }
        // The namespace and key are fixed strings, so the code that reads the id back must build
        // the same key.
        meta.getPersistentDataContainer().set(new NamespacedKey("premiumvoucher", "voucher_id"),
                PersistentDataType.STRING, id);
        // Bukkit's getItemMeta returns a copy, so the edits only reach the item once the meta is
        // set back.
        item.setItemMeta(meta);
        return item;
    }

    public String getId() {
        return id;
    }

    public VoucherType getType() {
        return type;
    }

    public double getAmount() {
        return amount;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public int getCurrentUses() {
        return currentUses;
    }

    public void setCurrentUses(int currentUses) {
        this.currentUses = currentUses;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<String> getLore() {
        return lore;
    }

    public void setLore(List<String> lore) {
        this.lore = lore;
    }

    public Material getMaterial() {
        return material;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public boolean isGlowing() {
        return glowing;
    }

    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public List<String> getCommands() {
        return commands;
    }

    public void setCommands(List<String> commands) {
        this.commands = commands;
    }
}
