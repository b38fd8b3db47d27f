package com.selravik.voucher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server with the plug-in from the test class path, as the start command
 * does, and runs console lines through it.
 */
abstract class StandInTest {

    @TempDir
    File folder;
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    Server server;
    PremiumVoucher plugin;

    @BeforeEach
    void startServer() throws Exception {
        start(true);
    }

    void start(boolean economy) throws Exception {
        server = new Server(new File(folder, "plugins"), new PrintStream(output, true, StandardCharsets.UTF_8), economy);
        ClassLoader loader = getClass().getClassLoader();
        plugin = (PremiumVoucher) server.loadPlugin(loader.getResource("plugin.yml"), loader);
        server.enablePlugins();
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    File dataFile(String name) {
        return new File(folder, "plugins/PremiumVoucher/" + name);
    }

    /**
     * The first column of the first row of a query on vouchers.db, with its ? parameters.
     */
    String query(String sql, Object... parameters) throws SQLException {
        try (PreparedStatement statement = plugin.getDatabaseManager().getConnection().prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? rows.getString(1) : null;
            }
        }
    }

    String printed() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /**
     * Runs the lines and returns what the server printed meanwhile.
     */
    String run(String... lines) {
        output.reset();
        for (String line : lines) {
            server.console(line);
        }
        return printed();
    }
}
