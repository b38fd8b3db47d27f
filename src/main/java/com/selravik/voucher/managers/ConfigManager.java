/*
 * Keeps the plugin's YAML settings in config.yml inside the plugin data folder and exposes them
 * through typed getters. On construction, and whenever loadConfig runs, a missing file is first
 * written with a full set of defaults and messages. The file is then parsed into the shared config
 * field and passed through validateConfig, which upgrades files lacking config-version to version
 * 1 and saves them. The setting getters each read from whichever FileConfiguration was loaded most
 * recently and supply their own fallback when a key is absent, so they still return values for a
 * sparse file.
 */
package com.selravik.voucher.managers;

import com.selravik.voucher.PremiumVoucher;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {
    
    /**
     * Owning plugin, used only for its data folder and its logger.
     */
    private final PremiumVoucher plugin;
    /**
     * Replaced wholesale by loadConfig and reloadConfig; references already handed out by
     * getConfig are not updated when that happens.
     */
    private FileConfiguration config;
    /**
     * Fixed path resolved once from the data folder; every load and save in this class targets it.
     */
    private final File configFile;
    
    /**
     * configFile is assigned before loadConfig runs because creating, loading and validating all
     * read it.
     */
    public ConfigManager(PremiumVoucher plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "config.yml");
        loadConfig();
    }
    
    /**
     * Calling this again at runtime rewrites defaults only when the file is absent; an existing
     * file is re-read as is, discarding in-memory changes that were not saved.
     */
    public void loadConfig() {
        if (!configFile.exists()) {
            createDefaultConfig();
        }
        
        // Parsed from disk rather than reusing the object built in createDefaultConfig, so memory
        // matches what was written; if the default save failed, this reads whatever the file
        // holds.
        config = YamlConfiguration.loadConfiguration(configFile);
        
        // Validate configuration
        validateConfig();
        
        plugin.getLogger().info("Configuration loaded successfully!");
    }
    
    /**
     * Writes the complete default tree in one save; an IOException from creating or saving the
     * file is logged and swallowed, so loadConfig continues either way.
     */
    private void createDefaultConfig() {
        try {
            configFile.getParentFile().mkdirs();
            configFile.createNewFile();
            
            // Loading the new empty file gives config an object to write into, which setupMessages
            // also relies on being assigned.
            config = YamlConfiguration.loadConfiguration(configFile);
            
            // Default configuration
            config.set("config-version", 1);
            config.set("prefix", "&8[&6Premium&eVoucher&8] &r");
            config.set("debug", false);
            
            // Voucher settings
            config.set("vouchers.cooldown", 30000L);
            config.set("vouchers.max-uses-per-player", -1);
            config.set("vouchers.expire-check-interval", 300);
            config.set("vouchers.auto-save-interval", 600);
            
            // Sound settings
            config.set("sounds.enabled", true);
            config.set("sounds.redeem", "ENTITY_EXPERIENCE_ORB_PICKUP");
            config.set("sounds.error", "ENTITY_VILLAGER_NO");
            config.set("sounds.success", "ENTITY_PLAYER_LEVELUP");
            
            // Effects
            config.set("effects.particles.enabled", true);
            config.set("effects.particles.type", "VILLAGER_HAPPY");
            config.set("effects.particles.count", 10);
            config.set("effects.glowing.enabled", true);
            
            // Database settings
            config.set("database.type", "SQLITE");
            config.set("database.auto-backup", true);
            // Stored as a long here, but getBackupInterval reads it back with getInt.
            config.set("database.backup-interval", 86400L);
            config.set("database.keep-backups", 7);
            
            // Security
            config.set("security.prevent-duplication", true);
            config.set("security.log-all-redemptions", true);
            config.set("security.admin-notifications", true);
            
            // Player creation settings
            config.set("player-creation.enabled", true);
            config.set("player-creation.money.enabled", true);
            config.set("player-creation.money.fee-percentage", 0.1); // 10% fee
            config.set("player-creation.exp.enabled", true);
            config.set("player-creation.exp.fee-percentage", 0.1); // 10% fee
            
            // Messages
            setupMessages();
            
            // Only this save persists the defaults; until it succeeds the file created above stays
            // empty.
            config.save(configFile);
            plugin.getLogger().info("Default configuration created!");
            
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to create default config: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Writes every user-facing message plus the help list; tokens in braces such as {type} and
     * {amount} and the &-prefixed colour codes are stored literally, with no substitution or
     * translation here.
     */
    private void setupMessages() {
        // Core messages
        config.set("messages.prefix", "&8[&6Premium&eVoucher&8] &r");
        config.set("messages.no-permission", "&cYou don't have permission to use this command!");
        config.set("messages.no-permission-create-type", "&cYou don't have permission to create {type} vouchers!");
        config.set("messages.player-only", "&cThis command can only be used by players!");
        config.set("messages.invalid-args", "&cInvalid arguments! Use: {usage}");
        config.set("messages.player-not-found", "&cPlayer '{player}' not found!");
        config.set("messages.reload-success", "&aConfiguration reloaded successfully!");
        
        // Voucher messages
        config.set("messages.voucher.invalid", "&cThis is not a valid voucher!");
        config.set("messages.voucher.expired", "&cThis voucher has expired!");
        config.set("messages.voucher.no-uses-left", "&cThis voucher has no uses left!");
        config.set("messages.voucher.cooldown", "&cYou must wait before using another voucher!");
        config.set("messages.voucher.redeemed", "&aYou have successfully redeemed a {type} voucher for &e{amount}&a!");
        config.set("messages.voucher.given", "&aYou have given {player} a {type} voucher!");
        config.set("messages.voucher.received", "&aYou have received a {type} voucher!");
        config.set("messages.voucher.created", "&aVoucher created with ID: &e{id}");
        config.set("messages.voucher.deleted", "&aVoucher &e{id} &ahas been deleted!");
        config.set("messages.voucher.not-found", "&cVoucher with ID &e{id} &cnot found!");
        config.set("messages.voucher.no-shift-click", "&cYou cannot shift-click vouchers to prevent duplication!");
        
        // Player creation messages
        config.set("messages.player-creation.insufficient-money", "&cYou don't have enough money! Required: &e${amount}");
        config.set("messages.player-creation.insufficient-exp", "&cYou don't have enough experience! Required: &e{amount} levels");
        config.set("messages.player-creation.money-deducted", "&aDeducted &e${amount} &afrom your balance to create the voucher!");
        config.set("messages.player-creation.exp-deducted", "&aDeducted &e{amount} levels &afrom your experience to create the voucher!");
        config.set("messages.player-creation.disabled", "&cPlayer voucher creation is currently disabled!");
        config.set("messages.player-creation.type-disabled", "&c{type} voucher creation is currently disabled for players!");
        
        // Economy messages
        config.set("messages.economy.not-available", "&cEconomy system is not available!");
        config.set("messages.economy.transaction-failed", "&cFailed to process payment!");
        
        // Admin messages
        config.set("messages.admin.voucher-used", "&9&e{player} &aused voucher &e{id} &afor {type}: &e{amount}");
        config.set("messages.admin.stats-header", "&6&l=== VOUCHER STATISTICS ===");
        config.set("messages.admin.stats-total", "&7Total Vouchers: &e{total}");
        config.set("messages.admin.stats-used", "&7Total Redeemed: &e{used}");
        config.set("messages.admin.stats-money", "&7Money Given: &e${money}");
        config.set("messages.admin.stats-exp", "&7EXP Given: &e{exp}");
        
        // Help messages
        config.set("messages.help.header", "&6&l=== PREMIUM VOUCHER HELP ===");
        // Stored as a YAML list of strings rather than one string, one entry per help line.
        config.set("messages.help.commands", Arrays.asList(
            "&e/voucher create <type> <amount> [uses] &7- Create a voucher",
            "&e/voucher give <player> <id> &7- Give voucher to player",
            "&e/voucher list &7- List all vouchers (Admin only)",
            "&e/voucher stats &7- View voucher statistics (Admin only)",
            "&e/voucher delete <id> &7- Delete a voucher (Admin only)",
            "&e/voucher reload &7- Reload configuration (Admin only)",
            "&7",
            "&6Player Creation:",
            "&e- Money vouchers: Costs money from your balance",
            "&e- EXP vouchers: Costs experience points",
            "&e- Command vouchers: Admin only"
        ));
    }
    
    /**
     * Upgrades files written before versioning; a file whose config-version is 1 or higher passes
     * through untouched and nothing is saved. Example: an old file without config-version reads as
     * 0, gains whichever of the three sections it lacks, is stamped 1 and saved.
     */
    private void validateConfig() {
        boolean needsSave = false;
        
        // Check config version and update if needed
        int version = config.getInt("config-version", 0);
        
        // Each section is added only when its parent key is missing entirely; a section that
        // exists but lacks some children is left as is, and the getters fall back to their
        // defaults for those keys.
        if (version < 1) {
            plugin.getLogger().info("Updating configuration to version 1...");
            
            // Add missing sections for version 1
            if (!config.contains("player-creation")) {
                config.set("player-creation.enabled", true);
                config.set("player-creation.money.enabled", true);
                config.set("player-creation.money.fee-percentage", 0.1);
                config.set("player-creation.exp.enabled", true);
                config.set("player-creation.exp.fee-percentage", 0.1);
                needsSave = true;
            }
            
            if (!config.contains("messages.player-creation")) {
                config.set("messages.player-creation.insufficient-money", "&cYou don't have enough money! Required: &e${amount}");
                config.set("messages.player-creation.insufficient-exp", "&cYou don't have enough experience! Required: &e{amount} levels");
                config.set("messages.player-creation.money-deducted", "&aDeducted &e${amount} &afrom your balance to create the voucher!");
                config.set("messages.player-creation.exp-deducted", "&aDeducted &e{amount} levels &afrom your experience to create the voucher!");
                config.set("messages.player-creation.disabled", "&cPlayer voucher creation is currently disabled!");
                config.set("messages.player-creation.type-disabled", "&c{type} voucher creation is currently disabled for players!");
                needsSave = true;
            }
            
            if (!config.contains("messages.economy")) {
                config.set("messages.economy.not-available", "&cEconomy system is not available!");
                config.set("messages.economy.transaction-failed", "&cFailed to process payment!");
                needsSave = true;
            }
            
            // Setting the version forces a save even when no section was missing, so the upgrade
            // runs only once per file.
            config.set("config-version", 1);
            needsSave = true;
        }
        
        // A failed save is only logged; the upgraded values stay in memory for this session but
        // the file keeps its old content, so the upgrade repeats on the next load.
        if (needsSave) {
            try {
                config.save(configFile);
                plugin.getLogger().info("Configuration updated!");
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to save updated config: " + e.getMessage());
            }
        }
    }
    
    /**
     * Unlike loadConfig, this never recreates a missing file; with the file gone the loaded
     * configuration has no config-version, so validateConfig adds only the version-1 sections and
     * tries to save just those.
     */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
        validateConfig();
        plugin.getLogger().info("Configuration reloaded!");
    }
    
    // Getters for common settings
    public String getPrefix() {
        // Reads the message-scoped prefix; the top-level prefix key written by createDefaultConfig
        // is never consulted, so editing only that key leaves this result unchanged.
        return config.getString("messages.prefix", "&8[&6Premium&eVoucher&8] &r");
    }
    
    public long getVoucherCooldown() {
        // Returned in whatever unit the file holds; this class does no conversion.
        return config.getLong("vouchers.cooldown", 30000L);
    }
    
    public int getMaxUsesPerPlayer() {
        // -1 comes back when the key is missing; what a negative limit means is left to the
        // callers.
        return config.getInt("vouchers.max-uses-per-player", -1);
    }
    
    public boolean isDebugEnabled() {
        return config.getBoolean("debug", false);
    }
    
    public boolean areSoundsEnabled() {
        return config.getBoolean("sounds.enabled", true);
    }
    
    public String getRedeemSound() {
        return config.getString("sounds.redeem", "ENTITY_EXPERIENCE_ORB_PICKUP");
    }
    
    public String getErrorSound() {
        return config.getString("sounds.error", "ENTITY_VILLAGER_NO");
    }
    
    public String getSuccessSound() {
        return config.getString("sounds.success", "ENTITY_PLAYER_LEVELUP");
    }
    
    public boolean areParticlesEnabled() {
        return config.getBoolean("effects.particles.enabled", true);
    }
    
    public String getParticleType() {
        return config.getString("effects.particles.type", "VILLAGER_HAPPY");
    }
    
    public int getParticleCount() {
        return config.getInt("effects.particles.count", 10);
    }
    
    public boolean isGlowingEnabled() {
        return config.getBoolean("effects.glowing.enabled", true);
    }
    
    public boolean isPreventDuplication() {
        return config.getBoolean("security.prevent-duplication", true);
    }
    
    public boolean isLogAllRedemptions() {
        return config.getBoolean("security.log-all-redemptions", true);
    }
    
    public boolean isAdminNotifications() {
        return config.getBoolean("security.admin-notifications", true);
    }
    
    /**
     * Plain ints with no range check here or in the other interval getters; zero or negative
     * values reach callers unchanged.
     */
    public int getExpireCheckInterval() {
        return config.getInt("vouchers.expire-check-interval", 300);
    }
    
    public int getAutoSaveInterval() {
        return config.getInt("vouchers.auto-save-interval", 600);
    }
    
    public boolean isAutoBackup() {
        return config.getBoolean("database.auto-backup", true);
    }
    
    public int getBackupInterval() {
        // The fallback 86400 matches the long that createDefaultConfig writes for this key.
        return config.getInt("database.backup-interval", 86400);
    }
    
    public int getKeepBackups() {
        return config.getInt("database.keep-backups", 7);
    }
    
    // Player creation getters
    public boolean isPlayerCreationEnabled() {
        return config.getBoolean("player-creation.enabled", true);
    }
    
    public boolean isPlayerMoneyCreationEnabled() {
        return config.getBoolean("player-creation.money.enabled", true);
    }
    
    /**
     * Returned exactly as stored with no range check, so values below 0 or above 1 reach callers
     * unchanged.
     */
    public double getMoneyCreationFeePercentage() {
        return config.getDouble("player-creation.money.fee-percentage", 0.1);
    }
    
    public boolean isPlayerExpCreationEnabled() {
        return config.getBoolean("player-creation.exp.enabled", true);
    }
    
    public double getExpCreationFeePercentage() {
        // The same unchecked fraction as the money fee, read from its own key with the same 0.1
        // fallback.
        return config.getDouble("player-creation.exp.fee-percentage", 0.1);
    }
    
    /**
     * Returns the live object, not a copy; writes made through it affect later getter calls but
     * are not saved by this class, and a later load or reload swaps in a new object, leaving this
     * reference stale.
     */
    public FileConfiguration getConfig() {
        return config;
    }
}
