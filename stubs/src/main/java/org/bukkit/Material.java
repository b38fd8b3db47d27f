// Stand-in for the Bukkit API: the item types the plug-in names.
package org.bukkit;

public enum Material {
    AIR, PAPER, GOLD_INGOT, EXPERIENCE_BOTTLE, COMMAND_BLOCK, EMERALD, BOOK, REDSTONE, ARROW,
    LIGHT_GRAY_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE
}
