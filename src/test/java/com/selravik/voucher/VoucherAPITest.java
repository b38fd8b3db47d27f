/*
 * Tests the public voucher API end to end with one joined player, Steve. Before each test, a
 * creation listener and a redemption listener are registered; both record what they hear in one
 * list and are removed afterwards. The redemption listener vetoes any voucher whose amount is 13,
 * which gives one refusal that comes from an API listener. Results are checked through the API
 * itself, SQL on vouchers.db, the player's inventory and level, the economy balance and the
 * server's printed output.
 */
package com.selravik.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selravik.voucher.api.VoucherAPI;
import com.selravik.voucher.api.VoucherCreationListener;
import com.selravik.voucher.api.VoucherEvents;
import com.selravik.voucher.api.VoucherRedemptionListener;
import com.selravik.voucher.models.Voucher;
import com.selravik.voucher.models.VoucherType;

import java.util.ArrayList;
import java.util.List;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Calls the API as another plug-in would, through the enabled PremiumVoucher instance.
 */
class VoucherAPITest extends StandInTest {

    /**
     * Events are appended in the order heard, so tests can compare the whole list or its last
     * entries.
     */
    private final List<String> heard = new ArrayList<>();
    private final VoucherCreationListener creation = new VoucherCreationListener() {
        @Override
        public void onVoucherCreated(Voucher voucher, String creator) {
            heard.add("created " + voucher.getId() + " by " + creator);
        }

        @Override
        public void onVoucherDeleted(String voucherId, String deleter) {
            heard.add("deleted " + voucherId);
        }
    };
    private final VoucherRedemptionListener redemption = new VoucherRedemptionListener() {
        @Override
        public boolean onVoucherRedeem(Player player, Voucher voucher) {
            // Returning false vetoes the redemption. Only vouchers with an amount of exactly 13
            // are refused this way.
            return voucher.getAmount() != 13;
        }

        @Override
        public void onVoucherRedeemed(Player player, Voucher voucher) {
            heard.add("redeemed " + voucher.getId());
        }

        @Override
        public void onVoucherRedemptionFailed(Player player, Voucher voucher, String reason) {
            heard.add("failed " + reason);
        }
    };
    private VoucherAPI api;
    private Player steve;

    @BeforeEach
    void connect() {
        // The API is reached through the plug-in manager by name, the way another plug-in would
        // find it.
        api = ((PremiumVoucher) Bukkit.getPluginManager().getPlugin("PremiumVoucher")).getVoucherAPI();
        VoucherEvents.registerListener(creation);
        api.registerRedemptionListener(redemption);
        // The player must join before Bukkit.getPlayer can find him.
        run("join Steve");
        steve = Bukkit.getPlayer("Steve");
    }

    @AfterEach
    void disconnect() {
        VoucherEvents.unregisterListener(creation);
        api.unregisterRedemptionListener(redemption);
    }

    private ItemStack give(VoucherType type, double amount, int uses) {
        api.giveVoucher(steve, api.createVoucher(type, amount, uses, "Caller"));
        // The slot before the first empty one is where the new voucher landed, as long as earlier
        // slots were filled in order. With an empty inventory, the voucher goes to slot 0 and
        // firstEmpty returns 1, giving slot 0.
        return steve.getInventory().getItem(steve.getInventory().firstEmpty() - 1);
    }

    private double balance() {
        // Reads the balance from whichever Economy provider the test server registered.
        return server.getServicesManager().load(Economy.class).getBalance(steve);
    }

    @Test
    void createAndDeleteStoreAndNotifyListeners() throws Exception {
        Voucher plain = api.createVoucher(VoucherType.MONEY, 50, 2, "Caller");
        Voucher custom = api.createCustomVoucher("§bGift", List.of("§7For you"), Material.BOOK, VoucherType.EXP, 4, 1, "Caller");
        assertSame(plain, api.getVoucher(plain.getId()));
        // Material, display name and lore are stored as given. With a single lore line, the lore
        // column holds just that line.
        assertEquals("BOOK|§bGift|§7For you", query("SELECT material || '|' || display_name || '|' || lore FROM vouchers WHERE id = ?", custom.getId()));
        // Only the plain voucher's creation is heard, so createCustomVoucher does not call
        // onVoucherCreated.
        assertEquals(List.of("created " + plain.getId() + " by Caller"), heard);

        assertTrue(api.deleteVoucher(plain.getId()));
        // A second delete of the same id returns false, and no second "deleted" event is expected.
        assertFalse(api.deleteVoucher(plain.getId()));
        assertEquals("deleted " + plain.getId(), heard.get(1));
        assertNull(query("SELECT id FROM vouchers WHERE id = ?", plain.getId()));
        // Only the custom voucher is left, both in the cache and in the map the API returns.
        assertEquals(List.of(custom.getId()), List.copyOf(api.getAllVouchers().keySet()));
    }

    @Test
    void giveFillsTheInventoryThenDrops() {
        Voucher voucher = api.createVoucher(VoucherType.EXP, 1, 1, "Caller");
        // The main inventory has 36 slots, and every give must succeed while filling them. After
        // the loop, slot 35 holds the voucher.
        for (int slot = 0; slot < 36; slot++) {
            assertTrue(api.giveVoucherById(steve, voucher.getId()));
        }
        assertEquals(voucher.getId(), api.getVoucherIdFromItem(steve.getInventory().getItem(35)));
        // An unknown id gives nothing and returns false.
        assertFalse(api.giveVoucherById(steve, "nope"));
        output.reset();
        assertTrue(api.giveVoucher(steve, voucher));
        // With the inventory full, the voucher is dropped at the player, and giveVoucher still
        // returns true.
        assertTrue(printed().contains("[world] dropped EXPERIENCE_BOTTLE x1"), printed());
    }

    @Test
    void redeemMoneyPaysCountsRecordsAndUpdatesTheItem() throws Exception {
        // A money voucher worth 100 with 2 uses, so one redemption leaves it at 1/2.
        ItemStack item = give(VoucherType.MONEY, 100, 2);
        String id = api.getVoucherIdFromItem(item);
        output.reset();
        assertTrue(api.redeemVoucher(steve, item));
        // Steve starts at 0, so a single payment of the voucher's amount leaves 100.0.
        assertEquals(100.0, balance());
        assertEquals("1", query("SELECT current_uses FROM vouchers WHERE id = ?", id));
        assertEquals("Steve|MONEY|100.0", query("SELECT player_name || '|' || reward_type || '|' || reward_amount FROM voucher_usage WHERE voucher_id = ?", id));
        // A successful redemption starts a cooldown for this player and this voucher.
        assertTrue(api.hasCooldown(steve.getUniqueId(), id));
        String out = printed();
        assertTrue(out.contains("[Steve] sound ENTITY_EXPERIENCE_ORB_PICKUP") && out.contains("[Steve] You have successfully redeemed a Money voucher for 100.0!"), out);
        // The log line prints the amount with two decimals, while the player's message uses the
        // plain double.
        assertTrue(out.contains("[INFO] [PremiumVoucher] Player Steve redeemed voucher " + id + " (Money: 100.00)"), out);
        assertTrue(steve.getInventory().getItem(0).toString().contains("Uses left: 1/2"));
        assertEquals("redeemed " + id, heard.get(heard.size() - 1));

        // The bypass permission lets the second redemption skip the cooldown set above. That
        // redemption uses up the voucher, so the item is removed and the balance reaches 200.0.
        run("perm Steve voucher.bypass");
        assertTrue(api.redeemVoucher(steve, steve.getInventory().getItem(0)));
        assertNull(steve.getInventory().getItem(0));
        assertEquals(200.0, balance());
    }

    @Test
    void redeemExpGivesLevelsAndTakesOneFromAStack() {
        ItemStack item = give(VoucherType.EXP, 3, 1);
        // The voucher has one use, but the stack holds two items. Redeeming takes one item, gives
        // 3 levels and leaves one item behind.
        item.setAmount(2);
        assertTrue(api.redeemVoucher(steve, item));
        assertEquals(3, steve.getLevel());
        assertEquals(1, steve.getInventory().getItem(0).getAmount());
    }

    @Test
    void redeemCommandsRunsThemAsConsoleWithPlaceholders() throws Exception {
        Voucher voucher = api.createVoucher(VoucherType.COMMANDS, 1, 2, "Caller");
        // The first command gives Steve an exp voucher. The second command's "not found" reply
        // shows that {uuid} and {world} were replaced with his id and world name.
        voucher.setCommands(List.of("vouchergive {player} exp 2", "voucher info {uuid}@{world}"));
        api.giveVoucher(steve, voucher);
        output.reset();
        assertTrue(api.redeemVoucher(steve, steve.getInventory().getItem(0)));
        String out = printed();
        assertTrue(out.contains("[Steve] [PremiumVoucher] You have received a Experience voucher!"), out);
        assertTrue(out.contains("Voucher with ID " + steve.getUniqueId() + "@world not found!"), out);

        run("perm Steve voucher.bypass");
        voucher.setCommands(List.of("nosuchcommand"));
        // An unknown command and an empty command list both fail with processing-failed, and
        // neither counts a use, so the uses stay at 1.
        assertFalse(api.redeemVoucher(steve, steve.getInventory().getItem(0)));
        voucher.setCommands(new ArrayList<>());
        assertFalse(api.redeemVoucher(steve, steve.getInventory().getItem(0)));
        assertEquals(1, api.getVoucher(voucher.getId()).getCurrentUses());
        assertEquals(List.of("failed processing-failed", "failed processing-failed"), heard.subList(heard.size() - 2, heard.size()));
        // A command that ran has rewarded the player, so the use counts though another failed.
        voucher.setCommands(List.of("voucher list", "nosuchcommand"));
        assertTrue(api.redeemVoucher(steve, steve.getInventory().getItem(0)));
        // The counted use is saved to the database as well as the cache.
        assertEquals("2", query("SELECT current_uses FROM vouchers WHERE id = ?", voucher.getId()));
    }

    @Test
    void redeemRefusals() throws Exception {
        assertFalse(api.redeemVoucher(steve, new ItemStack(Material.PAPER)));
        // A plain item is refused without any message and without any listener event.
        assertEquals("", run());

        ItemStack unknown = give(VoucherType.MONEY, 1, 1);
        api.deleteVoucher(api.getVoucherIdFromItem(unknown));
        ItemStack expired = give(VoucherType.MONEY, 1, 1);
        // The expiry is changed only on the object the API returns, without saving. The refusal
        // shows that redemption checks that object.
        api.getVoucher(api.getVoucherIdFromItem(expired)).setExpiresAt(System.currentTimeMillis() - 1);
        ItemStack usedUp = give(VoucherType.MONEY, 1, 1);
        // One increment uses up the single allowed use.
        api.getVoucher(api.getVoucherIdFromItem(usedUp)).incrementUse();
        ItemStack cooling = give(VoucherType.MONEY, 1, 5);
        // The voucher has 5 uses and a cooldown 60 seconds ahead, so the cooldown is the only
        // thing that refuses it.
        api.setCooldown(steve.getUniqueId(), api.getVoucherIdFromItem(cooling), System.currentTimeMillis() + 60000);
        ItemStack vetoed = give(VoucherType.MONEY, 13, 1);

        // Each row holds an item, the message expected (null means none is checked) and the
        // failure reason expected (null means no event at all). An unknown voucher prints a
        // message but fires no failure event.
        Object[][] cases = {
            { unknown, "This is not a valid voucher!", null },
            { expired, "This voucher has expired!", "expired" },
            { usedUp, "This voucher has no uses left!", "no-uses-left" },
            { cooling, "You must wait before using another voucher!", "cooldown" },
            { vetoed, null, "cancelled-by-api" },
        };
        for (Object[] refusal : cases) {
            heard.clear();
            output.reset();
            assertFalse(api.redeemVoucher(steve, (ItemStack) refusal[0]));
            if (refusal[1] != null) {
                assertTrue(printed().contains("[Steve] [PremiumVoucher] " + refusal[1]), printed());
            }
            assertEquals(refusal[2] == null ? List.of() : List.of("failed " + refusal[2]), heard);
        }
        // No refused redemption paid anything.
        assertEquals(0.0, balance());
        run("perm Steve voucher.bypass");
        // With bypass, the cooldown alone no longer refuses the voucher.
        assertTrue(api.redeemVoucher(steve, cooling));
    }

    @Test
    void redeemMoneyWithoutEconomyFails() throws Exception {
        server.stop();
        start(false);
        // The restart builds a new server and plug-in, so the API, the listeners and Steve must be
        // fetched and registered again.
        connect();
        api.giveVoucher(steve, api.createVoucher(VoucherType.MONEY, 5, 1, "Caller"));
        assertFalse(api.redeemVoucher(steve, steve.getInventory().getItem(0)));
        assertEquals("failed processing-failed", heard.get(heard.size() - 1));
        // A failed money payment records no usage row.
        assertEquals("0", query("SELECT COUNT(*) FROM voucher_usage"));
    }

    @Test
    void lookupsAnswerFromStoredState() {
        Voucher voucher = api.createVoucher(VoucherType.EXP, 2, 1, "Caller");
        ItemStack item = api.createVoucherItem(voucher.getId());
        assertTrue(api.isVoucher(item));
        assertFalse(api.isVoucher(new ItemStack(Material.PAPER)));
        // createVoucherItem returns null for an id that is not stored.
        assertNull(api.createVoucherItem("nope"));
        assertEquals(voucher.getId(), api.getVoucherIdFromItem(item));
        assertSame(voucher, api.getAllVouchers().get(voucher.getId()));
        assertFalse(api.hasCooldown(steve.getUniqueId(), voucher.getId()));
        api.setCooldown(steve.getUniqueId(), voucher.getId(), System.currentTimeMillis() + 60000);
        assertTrue(api.hasCooldown(steve.getUniqueId(), voucher.getId()));
        // Only the voucher created in this test exists, so the total is 1.
        assertEquals(1, api.getStatistics().get("total_vouchers"));
        assertEquals("1.0.0", api.getVersion());
        assertTrue(api.isEnabled());
        server.stop();
        // After the server stops, the API reports itself disabled.
        assertFalse(api.isEnabled());
    }
}
