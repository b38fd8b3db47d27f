// Stand-in for the Bukkit API: an online player whose messages, sounds and menus the host prints.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender {

    private final String name;
    private final UUID uniqueId;
    private final World world;
    private final Location location;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private boolean op;
    private int level;
    private float exp;
    private int totalExperience;
    private Inventory openInventory;

    public Player(String name, World world) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.world = world;
        this.location = new Location(world, name);
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /**
     * A node set for this player wins; otherwise an op has every node, and others get the node's
     * plugin.yml default.
     */
    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        // Unset nodes are granted to any op here, while Bukkit refuses an op a node whose declared
        // default is false.
        return set != null ? set : op || Bukkit.getServer().isPermissionDefault(permission);
    }

    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + name + "] " + ChatColor.stripColor(message));
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getExp() {
        return exp;
    }

    public void setExp(float exp) {
        this.exp = exp;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    public void giveExpLevels(int levels) {
        level = Math.max(0, level + levels);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return location;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Location, volume and pitch are ignored; only the sound name is printed.
        Bukkit.getServer().print("[" + name + "] sound " + sound);
    }

    /**
     * Does nothing here, where Bukkit resends the inventory contents to the client.
     */
    public void updateInventory() {
    }

    public Inventory getOpenInventory() {
        // Null when nothing is open, while Bukkit's getOpenInventory returns a view that is never
        // null.
        return openInventory;
    }

    /**
     * Closes the open inventory first, firing its close event, as the real server does.
     */
    public void openInventory(Inventory inventory) {
        closeInventory();
        openInventory = inventory;
        Bukkit.getServer().print("[" + name + "] opened \"" + ChatColor.stripColor(inventory.getTitle()) + "\"");
    }

    public void closeInventory() {
        Inventory closing = openInventory;
        if (closing == null) {
            return;
        }
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(this, closing));
        if (openInventory == closing) {
            openInventory = null;
        }
        Bukkit.getServer().print("[" + name + "] closed \"" + ChatColor.stripColor(closing.getTitle()) + "\"");
    }
}
