/*
 * Tests the scheduled upkeep and the config upgrade on a running server. This covers removing
 * expired vouchers, re-reading vouchers.db into the cache, clearing old cooldowns, making and
 * pruning backups, and writing every default on first enable. Helpers restart the server with
 * changed config values and poll for results that arrive asynchronously. Another helper writes
 * rows straight into the database, so that only a reload from vouchers.db can bring them into the
 * cache. Checks for something to appear poll for a bounded time, while checks for absence need a
 * fixed wait.
 */
package com.selravik.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selravik.voucher.api.VoucherCreationListener;
import com.selravik.voucher.api.VoucherEvents;
import com.selravik.voucher.models.Voucher;
import com.selravik.voucher.models.VoucherType;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class TaskManagerTest extends StandInTest {

    /**
     * Settings come as key, value pairs, for example ("database.keep-backups", 2). The server is
     * stopped before config.yml is rewritten, so the running plug-in cannot overwrite the edit. An
     * odd number of arguments makes settings[i + 1] throw.
     */
    private void restartWith(Object... settings) throws Exception {
        server.stop();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        config.save(dataFile("config.yml"));
        start(true);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // It tries up to 200 times with 50 ms between tries, so the wait is at most about ten
        // seconds. The final assert evaluates the condition once more, so a condition that never
        // holds fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean stored(String id) {
        try {
            // query returns null when there is no matching row.
            return query("SELECT id FROM vouchers WHERE id = ?", id) != null;
        } catch (Exception e) {
            // The checked SQLException is wrapped because a BooleanSupplier passed to waitFor
            // cannot throw it.
            throw new IllegalStateException(e);
        }
    }

    private Voucher expiredVoucher() {
        Voucher voucher = plugin.getVoucherManager().createVoucher(VoucherType.MONEY, 1, 1, "Admin");
        // The expiry is set one second in the past. Saving then puts the past expiry into the
        // stored row as well as the cached object.
        voucher.setExpiresAt(System.currentTimeMillis() - 1000);
        plugin.getDatabaseManager().saveVoucher(voucher);
        return voucher;
    }

    private void insertBehindTheCache(String id) throws Exception {
        // This row skips VoucherManager entirely, so it only shows up in getAllVouchers once the
        // cache is reloaded from vouchers.db.
        try (PreparedStatement insert = plugin.getDatabaseManager().getConnection().prepareStatement(
                "INSERT INTO vouchers (id, type, amount, max_uses, display_name, material, creator, created_at) "
                        + "VALUES (?, 'EXP', 2, 1, 'x', 'PAPER', 'sql', 1)")) {
            insert.setString(1, id);
            insert.execute();
        }
        // The cooldown ends 1000 ms after the epoch, long past, so the cooldown cleanup should
        // remove it.
        plugin.getDatabaseManager().setCooldown(UUID.randomUUID(), id, 1000);
    }

    private String[] backups() {
        // File.list returns null while the backups folder does not exist yet.
        String[] names = dataFile("backups").list();
        return names == null ? new String[0] : names;
    }

    @Test
    void enableWritesEveryDefaultAndTheThreeTables() throws Exception {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        assertEquals(1, config.getInt("config-version", 0));
        assertEquals(30000L, config.getLong("vouchers.cooldown", 0));
        assertEquals("ENTITY_VILLAGER_NO", config.getString("sounds.error", null));
        assertEquals("VILLAGER_HAPPY", config.getString("effects.particles.type", null));
        assertEquals(7, config.getInt("database.keep-backups", 0));
        assertTrue(config.getBoolean("security.admin-notifications", false));
        assertEquals(0.1, config.getDouble("player-creation.exp.fee-percentage", 0));
        assertEquals("&cFailed to process payment!", config.getString("messages.economy.transaction-failed", null));
        assertEquals(11, config.getStringList("messages.help.commands").size());
        // group_concat joins the names sorted by the inner ORDER BY, so exactly these three
        // voucher tables must exist.
        assertEquals("voucher_cooldowns,voucher_usage,vouchers",
                query("SELECT group_concat(name) FROM (SELECT name FROM sqlite_master WHERE name LIKE 'voucher%' ORDER BY name)"));
    }

    @Test
    void scheduledTasksExpireReloadAndBackUp() throws Exception {
        // Short intervals make every task run several times within the wait, and keeping 2 backups
        // forces pruning once more than two have been made.
        restartWith("vouchers.expire-check-interval", 1, "vouchers.auto-save-interval", 1,
                "database.backup-interval", 1, "database.keep-backups", 2);
        List<String> deleted = new ArrayList<>();
        VoucherCreationListener listener = new VoucherCreationListener() {
            @Override
            public void onVoucherCreated(Voucher voucher, String creator) {
            }

            @Override
            public void onVoucherDeleted(String voucherId, String deleter) {
                deleted.add(voucherId);
            }
        };
        // The listener is registered through the static VoucherEvents, so the finally block
        // removes it and later tests do not receive its calls.
        VoucherEvents.registerListener(listener);
        try {
            String expired = expiredVoucher().getId();
            String kept = plugin.getVoucherManager().createVoucher(VoucherType.EXP, 1, 1, "Admin").getId();
            insertBehindTheCache("FROM_SQL");

            // A reload that read vouchers.db just before the deletion can put the voucher back in
            // the cache until the next check, so the wait covers both.
            waitFor(() -> !stored(expired) && !plugin.getVoucherManager().getAllVouchers().containsKey(expired)
                    && plugin.getVoucherManager().getAllVouchers().containsKey("FROM_SQL"));
            assertTrue(deleted.contains(expired));
            assertTrue(stored(kept));
            waitFor(() -> printed().contains("old cooldown entries"));
            assertEquals("0", query("SELECT COUNT(*) FROM voucher_cooldowns"));

            // Splitting on the marker gives one more piece than there are matches, so more than 4
            // pieces means at least four backups, which is more than the two kept.
            waitFor(() -> printed().split("Database backup created").length > 4);
            // A short pause lets any work after the last logged backup finish before the folder is
            // listed.
            Thread.sleep(100);
            Matcher made = Pattern.compile("Database backup created: (\\S+)").matcher(printed());
            List<String> names = new ArrayList<>();
            while (made.find()) {
                names.add(made.group(1));
            }
            String[] left = backups();
            Arrays.sort(left);
            // The files left must be exactly the last two names logged. The comparison sorts the
            // listing, so it relies on the names sorting in the order they were made.
            assertEquals(names.subList(names.size() - 2, names.size()), List.of(left));
        } finally {
            VoucherEvents.unregisterListener(listener);
        }
    }

    @Test
    void manualTriggersDoTheSameWorkOnce() throws Exception {
        String expired = expiredVoucher().getId();
        insertBehindTheCache("FROM_SQL");
        // One at a time: a reload running beside the expire check can empty the cache it reads.
        plugin.getTaskManager().runExpireCheck();
        waitFor(() -> !stored(expired));
        plugin.getTaskManager().runAutoSave();
        waitFor(() -> plugin.getVoucherManager().getAllVouchers().containsKey("FROM_SQL"));
        plugin.getTaskManager().runBackup();
        waitFor(() -> backups().length == 1);
        // The backup file name holds only digits, underscores and hyphens between the fixed prefix
        // and the .db suffix.
        assertTrue(backups()[0].matches("vouchers_backup_[0-9_-]+\\.db"));
    }

    @Test
    void noBackupsWhenAutoBackupIsOff() throws Exception {
        // A backup interval of 1 shows that auto-backup set to false wins over a due interval,
        // even for a manual trigger.
        restartWith("database.auto-backup", false, "database.backup-interval", 1);
        plugin.getTaskManager().runBackup();
        // Absence cannot be polled for, so the test waits a fixed 1.5 seconds before counting the
        // files.
        Thread.sleep(1500);
        assertEquals(0, backups().length);
    }

    @Test
    void olderConfigGainsVersionOneSectionsAndKeepsItsValues() throws Exception {
        server.stop();
        File config = dataFile("config.yml");
        // An older file with no config-version key must keep its own values and gain the version 1
        // sections. The later "Nope!" reply shows that the kept message is the one actually used.
        Files.writeString(config.toPath(), "vouchers:\n  cooldown: 5000\nmessages:\n  no-permission: '&cNope!'\n");
        start(true);
        YamlConfiguration upgraded = YamlConfiguration.loadConfiguration(config);
        assertEquals(1, upgraded.getInt("config-version", 0));
        assertEquals(5000, upgraded.getLong("vouchers.cooldown", 0));
        assertTrue(upgraded.getBoolean("player-creation.money.enabled", false));
        assertTrue(upgraded.contains("messages.player-creation.money-deducted"));
        assertTrue(upgraded.contains("messages.economy.not-available"));
        assertTrue(run("join Alex", "as Alex voucher list").contains("[Alex] [PremiumVoucher] Nope!"));

        server.stop();
        String current = "config-version: 1\nvouchers:\n  cooldown: 5000\n";
        Files.writeString(config.toPath(), current);
        start(true);
        // A config that is already at version 1 must be left exactly as written, with no defaults
        // added.
        assertEquals(current, Files.readString(config.toPath()));
    }
}
