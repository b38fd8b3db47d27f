/*
 * Checks one full enable and disable cycle. Enabling must create config.yml and vouchers.db,
 * connect the database and answer a player's help command. The stop command must then report the
 * tasks stopped and the connection closed, after which the manager reports disconnected.
 */
package com.selravik.voucher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PremiumVoucherTest extends StandInTest {

    @Test
    void enablesWithConfigDatabaseAndCommandsAndClosesOnStop() {
        assertTrue(dataFile("config.yml").isFile());
        assertTrue(dataFile("vouchers.db").isFile());
        assertTrue(plugin.getDatabaseManager().isConnected());
        assertTrue(run("join Steve", "as Steve voucher help").contains("[Steve] [PremiumVoucher] === PREMIUM VOUCHER HELP ==="));

        String stop = run("stop");
        assertTrue(stop.contains("All scheduled tasks stopped."));
        assertTrue(stop.contains("Database connection closed."));
        assertFalse(plugin.getDatabaseManager().isConnected());
    }
}
