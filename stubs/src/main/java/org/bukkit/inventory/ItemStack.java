// Stand-in for the Bukkit API: a stack of one item type with its meta.
package org.bukkit.inventory;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class ItemStack implements Cloneable {

    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /**
     * A copy: changes reach the item only through setItemMeta. Air has no meta.
     */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) {
            return null;
        }
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        // Always accepted and true here, even for air, where Bukkit returns false for meta that
        // does not apply to the item type.
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    /**
     * MATERIAL xAMOUNT "name" | lore lines | key=value of its persistent data, colours stripped.
     */
    @Override
    public String toString() {
        // Bukkit's own text for an item has another form.
        StringBuilder text = new StringBuilder(type + " x" + amount);
        if (meta != null) {
            if (meta.getDisplayName() != null) {
                text.append(" \"").append(ChatColor.stripColor(meta.getDisplayName())).append('"');
            }
            if (Boolean.TRUE.equals(meta.getEnchantmentGlintOverride())) {
                text.append(" (glint)");
            }
            if (meta.getLore() != null) {
                meta.getLore().forEach(line -> text.append(" | ").append(ChatColor.stripColor(line)));
            }
            PersistentDataContainer data = meta.getPersistentDataContainer();
            for (NamespacedKey key : data.getKeys()) {
                text.append(" | ").append(key).append('=').append(data.get(key, PersistentDataType.STRING));
            }
        }
        return text.toString();
    }
}
