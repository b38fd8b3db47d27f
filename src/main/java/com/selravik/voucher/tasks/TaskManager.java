/*
 * Runs three repeating background jobs: deleting expired vouchers, refreshing the voucher cache
 * while clearing old cooldowns, and copying the database file into a pruned backups folder.
 * startTasks schedules them asynchronously, and stopTasks cancels those that were scheduled. The
 * run methods trigger a single pass of a job off the main thread. Each job reaches vouchers only
 * through the plugin's voucher and database managers.
 */
package com.selravik.voucher.tasks;

import com.selravik.voucher.PremiumVoucher;
import com.selravik.voucher.models.Voucher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

public class TaskManager {
    
    private final PremiumVoucher plugin;
    /**
     * Handles kept so stopTasks can cancel them; backupTask stays null when automatic backups are
     * off.
     */
    private BukkitTask expireCheckTask;
    private BukkitTask autoSaveTask;
    private BukkitTask backupTask;
    
    public TaskManager(PremiumVoucher plugin) {
        this.plugin = plugin;
    }
    
    public void startTasks() {
        startExpireCheckTask();
        startAutoSaveTask();
        startBackupTask();
        
        plugin.getLogger().info("All scheduled tasks started successfully!");
    }
    
    /**
     * The null checks cover a disabled backup task and a call made before startTasks.
     */
    public void stopTasks() {
        if (expireCheckTask != null) {
            expireCheckTask.cancel();
        }
        if (autoSaveTask != null) {
            autoSaveTask.cancel();
        }
        if (backupTask != null) {
            backupTask.cancel();
        }
        
        plugin.getLogger().info("All scheduled tasks stopped.");
    }
    
    private void startExpireCheckTask() {
        int interval = plugin.getConfigManager().getExpireCheckInterval(); // seconds
        
        // The configured seconds become ticks at 20 per second, used as both first delay and
        // period, so with 300 seconds the first check runs 6000 ticks after start and then every
        // 6000 ticks.
        expireCheckTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            try {
                checkExpiredVouchers();
            } catch (Exception e) {
                plugin.getLogger().severe("Error in expire check task: " + e.getMessage());
                e.printStackTrace();
            }
        }, 20L * interval, 20L * interval); // Convert seconds to ticks
        
        plugin.getMessageUtil().sendDebugMessage("Expire check task started (interval: " + interval + "s)");
    }
    
    private void startAutoSaveTask() {
        int interval = plugin.getConfigManager().getAutoSaveInterval(); // seconds
        
        autoSaveTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            try {
                performAutoSave();
            } catch (Exception e) {
                plugin.getLogger().severe("Error in auto-save task: " + e.getMessage());
                e.printStackTrace();
            }
        }, 20L * interval, 20L * interval); // Convert seconds to ticks
        
        plugin.getMessageUtil().sendDebugMessage("Auto-save task started (interval: " + interval + "s)");
    }
    
    private void startBackupTask() {
        // With auto-backup off no timer is created, so backupTask keeps its previous value.
        if (!plugin.getConfigManager().isAutoBackup()) {
            return;
        }
        
        int interval = plugin.getConfigManager().getBackupInterval(); // seconds
        
        backupTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            try {
                performDatabaseBackup();
            } catch (Exception e) {
                plugin.getLogger().severe("Error in backup task: " + e.getMessage());
                e.printStackTrace();
            }
        }, 20L * interval, 20L * interval); // Convert seconds to ticks
        
        plugin.getMessageUtil().sendDebugMessage("Backup task started (interval: " + interval + "s)");
    }
    
    /**
     * Works on the copy returned by getAllVouchers, so deleteVoucher can remove cache entries
     * during the loop; each expired voucher is also deleted from the database and fires a deleted
     * event.
     */
    private void checkExpiredVouchers() {
        Map<String, Voucher> vouchers = plugin.getVoucherManager().getAllVouchers();
        int expiredCount = 0;
        
        for (Voucher voucher : vouchers.values()) {
            if (voucher.isExpired()) {
                plugin.getVoucherManager().deleteVoucher(voucher.getId());
                expiredCount++;
                plugin.getMessageUtil().sendDebugMessage("Removed expired voucher: " + voucher.getId());
            }
        }
        
        if (expiredCount > 0) {
            plugin.getLogger().info("Cleaned up " + expiredCount + " expired vouchers");
        }
    }
    
    /**
     * Refreshes rather than writes: the cache is rebuilt from the database, then old cooldowns are
     * dropped there.
     */
    private void performAutoSave() {
        // Reload vouchers from database
        plugin.getVoucherManager().reloadVouchers();
        
        // Cleanup old cooldowns
        cleanupOldCooldowns();
        
        plugin.getMessageUtil().sendDebugMessage("Auto-save completed");
    }
    
    private void cleanupOldCooldowns() {
        plugin.getDatabaseManager().cleanupOldCooldowns();
    }
    
    /**
     * Only vouchers.db in the plugin data folder is copied; when that file does not exist the pass
     * ends with a debug message.
     */
    private void performDatabaseBackup() {
        try {
            File dataFolder = plugin.getDataFolder();
            File databaseFile = new File(dataFolder, "vouchers.db");
            
            if (!databaseFile.exists()) {
                plugin.getMessageUtil().sendDebugMessage("Database file not found, skipping backup");
                return;
            }
            
            // Create backup directory if it doesn't exist
            File backupFolder = new File(dataFolder, "backups");
            if (!backupFolder.exists()) {
                backupFolder.mkdirs();
            }
            
            // Create backup filename with timestamp
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            // The timestamp has one-second resolution, and Files.copy without options throws if
            // the target exists, so a second backup within the same second fails and is logged as
            // an IOException below.
            String timestamp = dateFormat.format(new Date());
            File backupFile = new File(backupFolder, "vouchers_backup_" + timestamp + ".db");
            
            // Copy database file. The copy gets its own modification time, which the cleanup
            // below sorts by; copying the database's time would make every backup tie.
            Files.copy(
                databaseFile.toPath(), 
                backupFile.toPath()
            );
            
            // Clean up old backups (keep only N latest)
            cleanupOldBackups(backupFolder);
            
            plugin.getLogger().info("Database backup created: " + backupFile.getName());
            
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to create database backup: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * The name filter limits pruning to this task's own backup files, and listFiles gives null if
     * the folder cannot be read. With 7 backups and keepBackups of 5, the two oldest by
     * modification time are deleted; after the sort they sit at indices 0 and 1.
     */
    private void cleanupOldBackups(File backupFolder) {
        int keepBackups = plugin.getConfigManager().getKeepBackups();
        
        // Get all backup files
        File[] backupFiles = backupFolder.listFiles((dir, name) -> 
            name.startsWith("vouchers_backup_") && name.endsWith(".db")
        );
        
        if (backupFiles == null || backupFiles.length <= keepBackups) {
            return;
        }
        
        // Sort by modification time (oldest first)
        Arrays.sort(backupFiles, (a, b) -> 
            Long.compare(a.lastModified(), b.lastModified())
        );
        
        // Delete oldest backups
        int toDelete = backupFiles.length - keepBackups;
        for (int i = 0; i < toDelete; i++) {
            // A failed delete is only logged; the loop carries on with the next file.
            if (backupFiles[i].delete()) {
                plugin.getMessageUtil().sendDebugMessage("Deleted old backup: " + backupFiles[i].getName());
            } else {
                plugin.getLogger().warning("Failed to delete old backup: " + backupFiles[i].getName());
            }
        }
    }
    
    // Manual task triggers
    public void runExpireCheck() {
        // Runs one expiry pass off the main thread, independent of the timer.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::checkExpiredVouchers);
    }
    
    public void runBackup() {
        // The manual backup obeys the same auto-backup switch, so it does nothing when backups are
        // disabled.
        if (plugin.getConfigManager().isAutoBackup()) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, this::performDatabaseBackup);
        }
    }
    
    public void runAutoSave() {
        // Runs one cache refresh and cooldown cleanup off the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::performAutoSave);
    }
}
