/*
 * Drives the /voucher, /vouchergive and /voucherreload commands through console lines. It checks
 * the printed replies, stored rows, balances, levels and inventories. In these tests, a line
 * starting "as <name>" runs a command as that player, and "join", "op", "perm", "money" and
 * "level" prepare players. A "tab" line asks for completions, and a line without a prefix runs
 * from the console. Refusal cases check the reply and also that no voucher was stored and nothing
 * was charged.
 */
package com.selravik.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selravik.voucher.models.Voucher;
import com.selravik.voucher.models.VoucherType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.MemoryEconomy;

class VoucherCommandTest extends StandInTest {

    private MemoryEconomy economy() {
        // The cast gives access to balances by player name, which the tests use to read Steve's
        // money.
        return (MemoryEconomy) server.getServicesManager().load(Economy.class);
    }

    private String onlyVoucherId() throws Exception {
        // Returns the first stored id, or null while the table is empty. Tests use it where at
        // most one voucher exists.
        return query("SELECT id FROM vouchers");
    }

    @Test
    void helpListsTheConfiguredCommands() {
        // A bare /voucher must print the same help as /voucher help.
        for (String line : new String[] { "as Steve voucher", "as Steve voucher help" }) {
            String out = run("join Steve", line);
            assertTrue(out.contains("[Steve] [PremiumVoucher] === PREMIUM VOUCHER HELP ==="), out);
            assertTrue(out.contains("[Steve] /voucher create <type> <amount> [uses] - Create a voucher"), out);
            assertTrue(out.contains("[Steve] - Command vouchers: Admin only"), out);
        }
        output.reset();
        plugin.getMessageUtil().sendRawMessage(Bukkit.getPlayer("Steve"), "&aReady text");
        // The raw message has no plug-in prefix, and its & colour code does not show in the
        // printed text.
        assertEquals("[Steve] Ready text", printed().trim());
    }

    @Test
    void createMoneyChargesAmountTimesUsesPlusFeeAndStoresTheVoucher() throws Exception {
        String out = run("join Steve", "money Steve 500", "as Steve voucher create money 100 3");
        // The charge is amount times uses plus the fee: 100 × 3 = 300, plus 10% makes 330, which
        // leaves 500 − 330 = 170.
        assertTrue(out.contains("Deducted $330.0 from your balance"), out);
        assertEquals(170.0, economy().getBalance("Steve"), 1e-9);
        String id = onlyVoucherId();
        assertTrue(out.contains("Voucher created with ID: " + id), out);
        assertTrue(out.contains("[Steve] [PremiumVoucher] Voucher has been added to your inventory!"), out);
        assertEquals("MONEY|100.0|3|Steve", query("SELECT type || '|' || amount || '|' || max_uses || '|' || creator FROM vouchers"));
        assertEquals(id, plugin.getVoucherManager().getVoucherIdFromItem(Bukkit.getPlayer("Steve").getInventory().getItem(0)));
    }

    @Test
    void createExpTakesLevelsWithFee() throws Exception {
        String out = run("join Steve", "level Steve 20", "as Steve voucher create exp 5 2");
        // Levels are charged the same way: 5 × 2 = 10 levels, plus 10% makes 11, which leaves 20 −
        // 11 = 9.
        assertTrue(out.contains("Deducted 11 levels"), out);
        assertEquals(9, Bukkit.getPlayer("Steve").getLevel());
        assertEquals("EXP", query("SELECT type FROM vouchers"));
    }

    @Test
    void createCommandsNeedsAdminAndCostsNothing() throws Exception {
        String out = run("join Steve", "as Steve voucher create commands 1");
        // Players without admin rights cannot create command vouchers, and nothing is stored.
        assertTrue(out.contains("You don't have permission to create Commands vouchers!"), out);
        assertNull(onlyVoucherId());
        run("op Steve", "as Steve voucher create commands 1");
        assertEquals("COMMANDS", query("SELECT type FROM vouchers"));
        // Command vouchers take no money.
        assertEquals(0.0, economy().getBalance("Steve"));
    }

    @Test
    void createRefusalsChargeAndCreateNothing() throws Exception {
        run("join Steve", "money Steve 50", "level Steve 3");
        // Each pair is a command line and a reply it must contain. The money case needs 50 × 1
        // plus 10% = 55, more than Steve's 50. The exp case needs 3 × 1.1 = 3.3, rounded up to 4
        // levels, more than his 3. NaN counts as not positive, so it gets the positive-amount
        // reply rather than "Invalid amount!".
        String[][] cases = {
            { "as Steve voucher create money", "[Steve] [PremiumVoucher] Invalid arguments! Use: /voucher create <type> <amount> [uses]" },
            { "voucher create money 5", "[Console] [PremiumVoucher] This command can only be used by players!" },
            { "as Steve voucher create gold 5", "[Steve] [PremiumVoucher] Invalid voucher type! Available types: MONEY, EXP, COMMANDS" },
            { "as Steve voucher create money 0", "[Steve] [PremiumVoucher] Amount must be positive!" },
            { "as Steve voucher create money NaN", "[Steve] [PremiumVoucher] Amount must be positive!" },
            { "as Steve voucher create money abc", "[Steve] [PremiumVoucher] Invalid amount!" },
            { "as Steve voucher create money 5 0", "[Steve] [PremiumVoucher] Uses must be positive!" },
            { "as Steve voucher create money 5 x", "[Steve] [PremiumVoucher] Invalid uses amount!" },
            { "as Steve voucher create money 50", "[Steve] [PremiumVoucher] You don't have enough money! Required: $55.0" },
            { "as Steve voucher create exp 3", "[Steve] [PremiumVoucher] You don't have enough experience! Required: 4 levels" },
        };
        for (String[] refusal : cases) {
            assertTrue(run(refusal[0]).contains(refusal[1]), refusal[0]);
        }
        // Setting the permission to false removes money creation, which ordinary players otherwise
        // have.
        run("perm Steve voucher.create.money false");
        assertTrue(run("as Steve voucher create money 1").contains("You don't have permission to create Money vouchers!"));
        assertNull(onlyVoucherId());
        // Every refusal above left the money and levels untouched.
        assertEquals(50.0, economy().getBalance("Steve"));
        assertEquals(3, Bukkit.getPlayer("Steve").getLevel());
    }

    @Test
    void createMoneyWithoutEconomyIsRefused() throws Exception {
        server.stop();
        start(false);
        // With no economy registered, money creation is refused before anything is stored.
        assertTrue(run("join Steve", "as Steve voucher create money 10").contains("Economy system is not available!"));
        assertNull(onlyVoucherId());
    }

    @Test
    void giveHandsTheStoredVoucherToAnOnlinePlayer() {
        String id = plugin.getVoucherManager().createVoucher(VoucherType.EXP, 5, 1, "Admin").getId();
        // The console can give a stored voucher, and both the giver and the receiver get a
        // message.
        String out = run("join Alex", "voucher give Alex " + id);
        assertTrue(out.contains("[Console] [PremiumVoucher] You have given Alex a Experience voucher!"), out);
        assertTrue(out.contains("[Alex] [PremiumVoucher] You have received a Experience voucher!"), out);
        assertEquals(id, plugin.getVoucherManager().getVoucherIdFromItem(Bukkit.getPlayer("Alex").getInventory().getItem(0)));
        assertTrue(run("voucher give Bob " + id).contains("Player 'Bob' not found!"));
        assertTrue(run("voucher give Alex nope").contains("Voucher with ID nope not found!"));
    }

    @Test
    void createAndGiveDropTheVoucherWhenTheInventoryIsFull() {
        String id = plugin.getVoucherManager().createVoucher(VoucherType.EXP, 5, 1, "Admin").getId();
        run("join Steve", "money Steve 500");
        // Filling all 36 slots with paper forces both the created and the given voucher to drop.
        // The printed materials show that a money voucher is a gold ingot and an exp voucher is an
        // experience bottle.
        for (int slot = 0; slot < 36; slot++) {
            Bukkit.getPlayer("Steve").getInventory().setItem(slot, new ItemStack(Material.PAPER));
        }
        String out = run("as Steve voucher create money 100");
        assertTrue(out.contains("[world] dropped GOLD_INGOT x1") && out.contains("[Steve] [PremiumVoucher] Your inventory is full! Voucher dropped at your location."), out);
        out = run("voucher give Steve " + id);
        assertTrue(out.contains("[world] dropped EXPERIENCE_BOTTLE x1") && out.contains("[Console] [PremiumVoucher] Player's inventory is full! Voucher dropped at their location."), out);
    }

    @Test
    void listInfoStatsAndDeleteReadTheDatabase() throws Exception {
        assertTrue(run("voucher list").contains("[Console] [PremiumVoucher] No vouchers found!"));
        Voucher money = plugin.getVoucherManager().createVoucher(VoucherType.MONEY, 100, 2, "Steve");
        Voucher used = plugin.getVoucherManager().createVoucher(VoucherType.EXP, 5, 1, "Steve");
        // This voucher reaches 1 of 1 uses, so it is listed as Inactive.
        used.incrementUse();
        // The usage row is recorded as MONEY 100, and that row is what produces the statistics'
        // "Total Redeemed: 1" and "Money Given: $100.00", even though the voucher is an exp
        // voucher.
        plugin.getDatabaseManager().recordVoucherUsage(used.getId(), UUID.randomUUID(), "Steve", VoucherType.MONEY, 100);

        String list = run("voucher list");
        assertTrue(list.contains("=== VOUCHER LIST ==="), list);
        assertTrue(list.contains(money.getId() + " - MONEY (Money: 100.0) Active"), list);
        assertTrue(list.contains(used.getId() + " - EXP (Experience: 5.0) Inactive"), list);

        String info = run("voucher info " + money.getId());
        // Only the "Created: " prefix is checked, because the timestamp after it changes from run
        // to run.
        for (String line : new String[] { "ID: " + money.getId(), "Type: Money", "Amount: 100.0", "Uses: 0/2", "Creator: Steve", "Created: ", "Status: Active" }) {
            assertTrue(info.contains(line), info);
        }

        String stats = run("voucher stats");
        assertTrue(stats.contains("Total Vouchers: 2") && stats.contains("Total Redeemed: 1") && stats.contains("Money Given: $100.00"), stats);

        assertTrue(run("voucher delete " + money.getId()).contains("Voucher " + money.getId() + " has been deleted!"));
        assertEquals("0", query("SELECT COUNT(*) FROM vouchers WHERE id = ?", money.getId()));
        assertFalse(run("voucher list").contains(money.getId()));
        // Deleting the same id again reports that it was not found.
        assertTrue(run("voucher delete " + money.getId()).contains("not found!"));
    }

    @Test
    void reloadCommandsReadChangedConfig() throws Exception {
        Path config = dataFile("config.yml").toPath();
        // Both reload commands must re-read config.yml. The second edit proves that /voucherreload
        // reads again, and that command also prints how long the reload took.
        Files.writeString(config, Files.readString(config).replace("Configuration reloaded successfully!", "Reloaded again!"));
        assertTrue(run("voucher reload").contains("[Console] [PremiumVoucher] Reloaded again!"));
        Files.writeString(config, Files.readString(config).replace("Reloaded again!", "Reloaded once more!"));
        String out = run("voucherreload");
        assertTrue(out.contains("[Console] [PremiumVoucher] Reloaded once more!") && out.contains("[Console] Reload completed in "), out);
    }

    @Test
    void adminCommandsRefuseOrdinaryPlayers() {
        run("join Alex");
        // Every admin subcommand is refused for a plain player, including a give aimed at himself.
        for (String sub : new String[] { "give Alex x", "list", "info x", "delete x", "stats", "reload", "gui" }) {
            assertTrue(run("as Alex voucher " + sub).contains("[Alex] [PremiumVoucher] You don't have permission to use this command!"), sub);
        }
        assertTrue(run("as Alex vouchergive Alex money 1").contains("You don't have permission"));
        assertTrue(run("as Alex voucherreload").contains("You don't have permission"));
        // Without voucher.use, even the bare /voucher is refused.
        assertTrue(run("perm Alex voucher.use false", "as Alex voucher").contains("You don't have permission"));
    }

    @Test
    void voucherGiveCreatesAndGivesOrDropsWhenFull() throws Exception {
        // Steve is given voucher.give only, and both he and the console can give to Alex.
        String out = run("join Alex", "join Steve", "perm Steve voucher.give", "vouchergive Alex money 250 2", "as Steve vouchergive Alex exp 3");
        assertTrue(out.contains("[Console] [PremiumVoucher] You have given Alex a Money voucher!"), out);
        assertTrue(out.contains("[Steve] [PremiumVoucher] You have given Alex a Experience voucher!"), out);
        assertEquals("2", query("SELECT COUNT(*) FROM vouchers"));
        assertEquals("MONEY", plugin.getVoucherManager().getVoucher(plugin.getVoucherManager()
                .getVoucherIdFromItem(Bukkit.getPlayer("Alex").getInventory().getItem(0))).getType().name());

        // Alex already holds vouchers in slots 0 and 1, so filling slots 2 to 35 leaves no room.
        for (int slot = 2; slot < 36; slot++) {
            Bukkit.getPlayer("Alex").getInventory().setItem(slot, new ItemStack(Material.PAPER));
        }
        out = run("vouchergive Alex money 5");
        assertTrue(out.contains("[world] dropped GOLD_INGOT x1") && out.contains("near Alex"), out);
        assertTrue(out.contains("[Console] Player's inventory is full! Voucher dropped at their location."), out);

        // Every bad line gets the usage reply: a missing amount, an unknown player, an unknown
        // type, a negative or NaN amount, and zero uses.
        for (String bad : new String[] { "vouchergive Alex money", "vouchergive Bob money 5", "vouchergive Alex gold 5", "vouchergive Alex money -1", "vouchergive Alex money NaN", "vouchergive Alex money 5 0" }) {
            assertTrue(run(bad).contains("[Console] /vouchergive <player> <type> <amount> [uses]"), bad);
        }
        // Three vouchers are stored: the two given first and the dropped one. The bad lines
        // created none.
        assertEquals("3", query("SELECT COUNT(*) FROM vouchers"));
    }

    @Test
    void tabCompletionFollowsPrefixesAndPermissions() {
        String id = plugin.getVoucherManager().createVoucher(VoucherType.MONEY, 1, 1, "Admin").getId();
        run("join Steve", "join Alex", "op Steve");
        // Each pair is a tab line and its printed completions. The op Steve gets all three types,
        // while Alex does not get "commands". Type completions for /vouchergive are uppercase, yet
        // "c" still matches COMMANDS. Alex has no give permission, so /vouchergive completes to
        // nothing for him.
        String[][] cases = {
            { "tab Steve voucher de", "[Steve] tab [delete]" },
            { "tab Steve voucher create ", "[Steve] tab [money, exp, commands]" },
            { "tab Alex voucher create ", "[Alex] tab [money, exp]" },
            { "tab Steve voucher give A", "[Steve] tab [Alex]" },
            { "tab Steve voucher info V", "[Steve] tab [" + id + "]" },
            { "tab Steve voucher create exp ", "[Steve] tab [1, 5, 10, 25, 50]" },
            { "tab Steve voucher create exp 5 ", "[Steve] tab [1, 5, 10, 25, unlimited]" },
            { "tab Steve vouchergive ", "[Steve] tab [Steve, Alex]" },
            { "tab Steve vouchergive Alex c", "[Steve] tab [COMMANDS]" },
            { "tab Steve vouchergive Alex exp ", "[Steve] tab [100, 500, 1000, 2500, 5000]" },
            { "tab Alex vouchergive ", "[Alex] tab []" },
        };
        for (String[] tab : cases) {
            assertEquals(tab[1], run(tab[0]).trim(), tab[0]);
        }
        // Removing voucher.use leaves no completions for /voucher either.
        assertEquals("[Alex] tab []", run("perm Alex voucher.use false", "tab Alex voucher ").trim());
    }
}
