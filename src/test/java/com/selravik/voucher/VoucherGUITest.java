package com.selravik.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selravik.voucher.models.VoucherType;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.junit.jupiter.api.Test;

class VoucherGUITest extends StandInTest {

    /**
     * Joins, ops and opens the main menu for Steve in that order, so callers can click at once.
     * Every "click Steve ..." after this acts on that menu.
     */
    private Player admin() {
        run("join Steve", "op Steve", "as Steve voucher gui");
        return Bukkit.getPlayer("Steve");
    }

    private InventoryClickEvent click(Player player, int slot) {
        // The slot is passed through unmapped: with a menu open it indexes the menu, and with none
        // it indexes the player's inventory. This lets the last test click after a close.
        InventoryClickEvent event = new InventoryClickEvent(player,
                player.getOpenInventory() == null ? player.getInventory() : player.getOpenInventory(), slot, "left");
        // The event is fired directly instead of through the console line, so the caller gets the
        // same object back and can ask whether a listener cancelled it.
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    @Test
    void guiOpensForAdminsOnly() {
        assertTrue(run("voucher gui").contains("[Console] [PremiumVoucher] This command can only be used by players!"));
        // Alex holds voucher.create.* but is not op, and is still refused, so that node alone does
        // not open the menu.
        String out = run("join Alex", "perm Alex voucher.create.*", "as Alex voucher gui");
        assertTrue(out.contains("[Alex] [PremiumVoucher] You don't have permission to use this command!"), out);
        assertNull(Bukkit.getPlayer("Alex").getOpenInventory());
        admin();
        assertEquals("§6§lPremium Voucher Manager", Bukkit.getPlayer("Steve").getOpenInventory().getTitle());
    }

    @Test
    void mainMenuButtonsOpenTheirMenusAndClicksAreCancelled() {
        Player steve = admin();
        // A click on a tracked menu is cancelled, so items cannot be taken out of it.
        assertTrue(click(steve, 0).isCancelled());
        assertTrue(run("click Steve 31").contains("[Steve] Settings menu coming soon!"));
        String[][] buttons = { { "10", "Create Voucher" }, { "13", "Voucher List" }, { "16", "Voucher Statistics" } };
        for (String[] button : buttons) {
            // Each button replaces the main menu with another one, so the main menu is reopened
            // before every press.
            run("as Steve voucher gui");
            assertTrue(run("click Steve " + button[0]).contains("[Steve] opened \"" + button[1] + "\""), button[1]);
        }
    }

    @Test
    void createMenuMakesEachQuickVoucherAndGoesBack() throws Exception {
        Player steve = admin();
        // The three quick vouchers go to inventory slots 0, 1 and 2 in turn, because the inventory
        // starts empty.
        int slot = 0;
        for (String button : new String[] { "10", "13", "16" }) {
            // Main-menu slot 10 opens the Create menu. The second click presses one quick-voucher
            // button there, which closes the menu.
            String out = run("as Steve voucher gui", "click Steve 10", "click Steve " + button);
            assertTrue(out.contains("[Steve] closed \"Create Voucher\""), out);
            assertNull(steve.getOpenInventory());
            assertTrue(plugin.getVoucherManager().isVoucherItem(steve.getInventory().getItem(slot++)));
        }
        // Ordering by amount gives a fixed string whatever order the rows were stored in: 1000,
        // then 100, then 1.
        assertEquals("MONEY 1000.0,EXP 100.0,COMMANDS 1.0",
                query("SELECT group_concat(type || ' ' || amount) FROM (SELECT * FROM vouchers ORDER BY amount DESC)"));
        // Slot 22 of the Create menu is its Back button.
        assertTrue(run("as Steve voucher gui", "click Steve 10", "click Steve 22").contains("[Steve] opened \"Premium Voucher Manager\""));
    }

    @Test
    void manageMenuShowsEveryVoucherAndActsOnClicks() throws Exception {
        // Ten vouchers of each of the three types are made before the menu opens, so the list has
        // three entries.
        List<String> ids = List.of(VoucherType.MONEY, VoucherType.EXP, VoucherType.COMMANDS).stream()
                .map(type -> plugin.getVoucherManager().createVoucher(type, 10, 1, "Steve").getId()).toList();
        Player steve = admin();
        run("click Steve 13");
        String view = run("view Steve");
        for (String id : ids) {
            // Each voucher's id must appear with the admin lore, so every stored voucher gets its
            // own entry.
            assertTrue(view.contains("ADMIN ACTIONS: | Left-click: Get voucher | Right-click: Delete voucher | Shift-click: Edit voucher | premiumvoucher:voucher_id=" + id), view);
        }
        assertTrue(view.contains("13: ARROW x1 \"Back\""), view);

        // The id in slot 0 is read before any click, because the right-click below deletes it and
        // the list is rebuilt.
        String first = plugin.getVoucherManager().getVoucherIdFromItem(steve.getOpenInventory().getItem(0));
        assertTrue(run("click Steve 0").contains("[Steve] Voucher added to your inventory!"));
        // Steve's inventory is empty here, so the copy lands in slot 0 and carries the same id.
        assertEquals(first, plugin.getVoucherManager().getVoucherIdFromItem(steve.getInventory().getItem(0)));
        assertTrue(run("click Steve 0 shift").contains("[Steve] Edit feature coming soon!"));
        // A right-click deletes the voucher and reopens the list, which then no longer shows it.
        String out = run("click Steve 0 right");
        assertTrue(out.contains("[Steve] Voucher deleted!") && out.contains("[Steve] opened \"Voucher List\""), out);
        assertEquals("0", query("SELECT COUNT(*) FROM vouchers WHERE id = ?", first));
        assertFalse(run("view Steve").contains(first));
        assertTrue(run("click Steve 13").contains("[Steve] opened \"Premium Voucher Manager\""));
    }

    @Test
    void clicksInTheOwnInventoryBelowAMenuDoNothingAndAFullOneGetsDrops() throws Exception {
        String id = plugin.getVoucherManager().createVoucher(VoucherType.EXP, 1, 1, "Steve").getId();
        Player steve = admin();
        // All 36 slots are filled, so nothing more fits and new vouchers must be dropped.
        for (int slot = 0; slot < 36; slot++) {
            steve.getInventory().setItem(slot, plugin.getVoucherManager().getVoucherItem(id));
        }
        // Raw slot 37 is the player's slot 10 below the 27-slot Create menu, and 18 their slot 0
        // below the 18-slot Manage menu.
        assertEquals("", run("click Steve 10", "click Steve 37", "close Steve", "as Steve voucher gui", "click Steve 13",
                "click Steve 18 right").replaceAll("\\[Steve\\] (opened|closed) .*\n", ""));
        // The right-click on the player's own slot deleted nothing, so the one voucher is still
        // stored.
        assertEquals(id, query("SELECT group_concat(id) FROM vouchers"));
        // The Manage menu is still open. Slot 0 hands out a list voucher, then slot 10 twice opens
        // Create and makes a quick voucher. Both items are dropped because the inventory is full.
        String out = run("click Steve 0", "as Steve voucher gui", "click Steve 10", "click Steve 10");
        assertTrue(out.contains("[world] dropped EXPERIENCE_BOTTLE") && out.contains("[world] dropped GOLD_INGOT"), out);
    }

    @Test
    void quickExpVoucherWithoutAdminCostsLevels() {
        // Alex is not op, so the quick EXP voucher is paid for in levels.
        run("join Alex", "level Alex 120");
        // The menu is opened directly, because the command refuses non-admins.
        plugin.getVoucherGUI().openCreateMenu(Bukkit.getPlayer("Alex"));
        String out = run("click Alex 13");
        // 120 levels less the 110 deducted leaves the 10 checked next.
        assertTrue(out.contains("[Alex] [PremiumVoucher] Deducted 110 levels"), out);
        assertEquals(10, Bukkit.getPlayer("Alex").getLevel());
    }

    @Test
    void statisticsMenuShowsTheDatabaseTotals() {
        plugin.getVoucherManager().createVoucher(VoucherType.MONEY, 10, 1, "Steve");
        // The usage is written straight to the database with no redemption. It makes one redeemed
        // voucher and 12.5 money, shown with two decimals, while EXP stays 0.
        plugin.getDatabaseManager().recordVoucherUsage("x", UUID.randomUUID(), "Steve", VoucherType.MONEY, 12.5);
        admin();
        String view = run("click Steve 16", "view Steve");
        for (String total : new String[] { "Total Vouchers\" | Amount: 1", "Total Redeemed\" | Amount: 1", "Money Given\" | Amount: 12.50", "EXP Given\" | Amount: 0" }) {
            assertTrue(view.contains(total), view);
        }
        assertTrue(run("click Steve 22").contains("[Steve] opened \"Premium Voucher Manager\""));
    }

    @Test
    void closingAMenuEndsItsTracking() {
        Player steve = admin();
        // After the close, the helper's slot 10 falls on Steve's own inventory. The listener no
        // longer counts him as in a menu, so it leaves the click alone.
        run("close Steve");
        assertFalse(click(steve, 10).isCancelled());
    }
}
