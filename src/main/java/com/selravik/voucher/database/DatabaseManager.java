/*
 * Stores vouchers, their usage history and per-player cooldowns in one SQLite file in the plugin's
 * data folder, through a single JDBC connection held in a field. initialize must run first: it
 * opens the connection and creates the three tables, and every query method uses that connection
 * until close. The public methods that run SQL catch their exceptions, log them and return a
 * fallback such as null, a partial result or false instead of throwing. Vouchers are written as
 * whole rows keyed by id and rebuilt field by field on load, with list fields stored as
 * newline-joined text.
 */
package com.selravik.voucher.database;

import com.selravik.voucher.PremiumVoucher;
import com.selravik.voucher.models.Voucher;
import com.selravik.voucher.models.VoucherType;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;

public class DatabaseManager {

    private final PremiumVoucher plugin;
    /**
     * Shared by every query. It stays null until initialize connects and is unusable after close.
     */
    private Connection connection;
    private final String databasePath;

    public DatabaseManager(PremiumVoucher plugin) {
        this.plugin = plugin;
        // Computed once as the data folder's absolute path plus vouchers.db. SQLite creates the
        // file itself on first connect.
        this.databasePath = plugin.getDataFolder().getAbsolutePath() + File.separator + "vouchers.db";
    }

    /**
     * Must run before the other methods, because they all dereference connection. Any failure,
     * including a missing driver class, is logged and swallowed. If the connect step fails,
     * connection stays null and isConnected returns false.
     */
    public void initialize() {
        try {
            // Create data folder if it doesn't exist
            if (!plugin.getDataFolder().exists()) {
                // The folder has to exist first, since SQLite can create the database file but not
                // its parent directory.
                plugin.getDataFolder().mkdirs();
            }

            // Connect to SQLite database
            Class.forName("com.selravik.voucher.libs.sqlite.JDBC");
            // Loading the bundled driver class just above registers it with DriverManager, so this
            // jdbc:sqlite: URL finds a driver.
            connection = DriverManager.getConnection("jdbc:sqlite:" + databasePath);

            // Create tables
            createTables();

            // Logged only once the tables exist, because a createTables failure throws into the
            // catch below.
            plugin.getLogger().info("Database initialized successfully!");

        } catch (Exception e) {
            plugin.getLogger().severe("Failed to initialize database: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * IF NOT EXISTS turns each statement into a no-op for an existing table, so this can run on
     * every start without touching stored rows. Times are INTEGER columns; used_at and cooldown
     * expires_at hold System.currentTimeMillis-style epoch milliseconds.
     */
    private void createTables() throws SQLException {
        // Vouchers table
        String vouchersTable = "CREATE TABLE IF NOT EXISTS vouchers (" +
                "id TEXT PRIMARY KEY," +
                "type TEXT NOT NULL," +
                "amount REAL NOT NULL," +
                "max_uses INTEGER NOT NULL," +
                "current_uses INTEGER DEFAULT 0," +
                "display_name TEXT NOT NULL," +
                "lore TEXT," +
                "material TEXT NOT NULL," +
                "creator TEXT NOT NULL," +
                "created_at INTEGER NOT NULL," +
                "expires_at INTEGER DEFAULT 0," +
                "glowing INTEGER DEFAULT 0," +
                "sound TEXT DEFAULT 'ENTITY_EXPERIENCE_ORB_PICKUP'," +
                "commands TEXT" +
                ")";

        // Voucher usage history table
        String usageTable = "CREATE TABLE IF NOT EXISTS voucher_usage (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "voucher_id TEXT NOT NULL," +
                "player_uuid TEXT NOT NULL," +
                "player_name TEXT NOT NULL," +
                "used_at INTEGER NOT NULL," +
                "reward_type TEXT NOT NULL," +
                "reward_amount REAL NOT NULL," +
                "FOREIGN KEY(voucher_id) REFERENCES vouchers(id)" +
                ")";

        // Voucher cooldowns table
        String cooldownTable = "CREATE TABLE IF NOT EXISTS voucher_cooldowns (" +
                "player_uuid TEXT NOT NULL," +
                "voucher_id TEXT NOT NULL," +
                "expires_at INTEGER NOT NULL," +
                "PRIMARY KEY(player_uuid, voucher_id)" +
                ")";

        // The three statements run in order on one Statement. If one fails, the rest are skipped
        // and the SQLException reaches initialize.
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(vouchersTable);
            stmt.execute(usageTable);
            stmt.execute(cooldownTable);
        }
    }

    /**
     * INSERT OR REPLACE keyed on id overwrites the whole row of an existing voucher, so the same
     * call both creates and updates, for example after current_uses changes. Parameter positions 1
     * to 14 must follow the column list order.
     */
    public void saveVoucher(Voucher voucher) {
        String sql = "INSERT OR REPLACE INTO vouchers (" +
                "id, type, amount, max_uses, current_uses, display_name, lore, " +
                "material, creator, created_at, expires_at, glowing, sound, commands" +
                ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, voucher.getId());
            stmt.setString(2, voucher.getType().name());
            stmt.setDouble(3, voucher.getAmount());
            stmt.setInt(4, voucher.getMaxUses());
            stmt.setInt(5, voucher.getCurrentUses());
            stmt.setString(6, voucher.getDisplayName());
            // Lore lines are joined with newlines into one TEXT column and split again on load. A
            // line that itself contains a newline comes back as two lines, and split drops
            // trailing empty strings: ["a", ""] saves as "a\n" and loads as ["a"].
            stmt.setString(7, String.join("\n", voucher.getLore()));
            stmt.setString(8, voucher.getMaterial().name());
            stmt.setString(9, voucher.getCreator());
            stmt.setLong(10, voucher.getCreatedAt());
            stmt.setLong(11, voucher.getExpiresAt());
            // Glowing is stored as 1 or 0 and read back by comparing to 1.
            stmt.setInt(12, voucher.isGlowing() ? 1 : 0);
            stmt.setString(13, voucher.getSound());
            stmt.setString(14, String.join("\n", voucher.getCommands()));

            stmt.executeUpdate();

        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to save voucher: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when no row has this id and when the query fails.
     */
    public Voucher loadVoucher(String id) {
        String sql = "SELECT * FROM vouchers WHERE id = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, id);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return createVoucherFromResultSet(rs);
                }
            }

        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to load voucher: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    public List<Voucher> loadAllVouchers() {
        List<Voucher> vouchers = new ArrayList<>();
        String sql = "SELECT * FROM vouchers";

        // If reading fails partway, the vouchers built so far are still returned. An empty list
        // means either no rows or an early failure.
        try (PreparedStatement stmt = connection.prepareStatement(sql);
                ResultSet rs = stmt.executeQuery()) {

            while (rs.next()) {
                vouchers.add(createVoucherFromResultSet(rs));
            }

        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to load vouchers: " + e.getMessage());
            e.printStackTrace();
        }

        return vouchers;
    }

    /**
     * Reads only the current row, so callers must first move the cursor with next. An unknown type
     * string makes VoucherType.valueOf throw IllegalArgumentException, which is not a SQLException
     * and is not caught by the callers here.
     */
    private Voucher createVoucherFromResultSet(ResultSet rs) throws SQLException {
        String id = rs.getString("id");
        VoucherType type = VoucherType.valueOf(rs.getString("type"));
        double amount = rs.getDouble("amount");
        int maxUses = rs.getInt("max_uses");

        // Only id, type, amount and max uses go through the constructor; every other column is
        // applied with setters afterwards.
        Voucher voucher = new Voucher(id, type, amount, maxUses);
        voucher.setCurrentUses(rs.getInt("current_uses"));
        voucher.setDisplayName(rs.getString("display_name"));

        // Parse lore
        String loreString = rs.getString("lore");
        // A null or empty column leaves the voucher's lore as constructed. An empty lore list is
        // saved as an empty string, so it lands here.
        if (loreString != null && !loreString.isEmpty()) {
            List<String> lore = Arrays.asList(loreString.split("\n"));
            // Copied into an ArrayList because Arrays.asList is fixed-size, so later code can add
            // or remove lines.
            voucher.setLore(new ArrayList<>(lore));
        }

        // Fall back to paper for unknown materials
        try {
            voucher.setMaterial(Material.valueOf(rs.getString("material")));
        } catch (IllegalArgumentException e) {
            voucher.setMaterial(Material.PAPER);
        }
        voucher.setCreator(rs.getString("creator"));
        voucher.setCreatedAt(rs.getLong("created_at"));
        voucher.setExpiresAt(rs.getLong("expires_at"));
        // Any stored value other than 1 reads as not glowing.
        voucher.setGlowing(rs.getInt("glowing") == 1);
        voucher.setSound(rs.getString("sound"));

        // Parse commands
        String commandsString = rs.getString("commands");
        // Same newline convention as lore: an empty command list saves as an empty string and
        // leaves the commands as constructed.
        if (commandsString != null && !commandsString.isEmpty()) {
            List<String> commands = Arrays.asList(commandsString.split("\n"));
            voucher.setCommands(new ArrayList<>(commands));
        }

        return voucher;
    }

    /**
     * Removes only the voucher row; usage rows that reference this id remain in voucher_usage.
     */
    public void deleteVoucher(String id) {
        String sql = "DELETE FROM vouchers WHERE id = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, id);
            stmt.executeUpdate();

        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to delete voucher: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Appends one history row per call, stamped with the current time in milliseconds, while the
     * id column autoincrements. reward_type stores the enum name, which the MONEY and EXP sums in
     * getVoucherStats match against.
     */
    public void recordVoucherUsage(String voucherId, UUID playerUuid, String playerName,
            VoucherType rewardType, double rewardAmount) {
        String sql = "INSERT INTO voucher_usage (voucher_id, player_uuid, player_name, " +
                "used_at, reward_type, reward_amount) VALUES (?, ?, ?, ?, ?, ?)";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, voucherId);
            stmt.setString(2, playerUuid.toString());
            stmt.setString(3, playerName);
            stmt.setLong(4, System.currentTimeMillis());
            stmt.setString(5, rewardType.name());
            stmt.setDouble(6, rewardAmount);

            stmt.executeUpdate();

        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to record voucher usage: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fills total_vouchers, total_usage, total_money_given and total_exp_given in that order. If a
     * query throws, the keys already put remain and the later ones are absent, so callers should
     * not assume all four exist.
     */
    public Map<String, Object> getVoucherStats() {
        Map<String, Object> stats = new HashMap<>();

        try {
            // Total vouchers created
            String totalSql = "SELECT COUNT(*) as total FROM vouchers";
            try (PreparedStatement stmt = connection.prepareStatement(totalSql);
                    ResultSet rs = stmt.executeQuery()) {
                stats.put("total_vouchers", rs.getInt("total"));
            }

            // Total usage
            String usageSql = "SELECT COUNT(*) as total FROM voucher_usage";
            try (PreparedStatement stmt = connection.prepareStatement(usageSql);
                    ResultSet rs = stmt.executeQuery()) {
                stats.put("total_usage", rs.getInt("total"));
            }

            // Total rewards given
            String moneySql = "SELECT SUM(reward_amount) as total FROM voucher_usage WHERE reward_type = 'MONEY'";
            try (PreparedStatement stmt = connection.prepareStatement(moneySql);
                    ResultSet rs = stmt.executeQuery()) {
                stats.put("total_money_given", rs.getDouble("total"));
            }

            String expSql = "SELECT SUM(reward_amount) as total FROM voucher_usage WHERE reward_type = 'EXP'";
            try (PreparedStatement stmt = connection.prepareStatement(expSql);
                    ResultSet rs = stmt.executeQuery()) {
                stats.put("total_exp_given", rs.getDouble("total"));
            }

        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to get voucher stats: " + e.getMessage());
            e.printStackTrace();
        }

        return stats;
    }

    /**
     * The player-and-voucher primary key allows one row per pair, so this overwrites an earlier
     * cooldown instead of adding a second. expiresAt is an epoch-millisecond deadline, since
     * hasCooldown compares it with System.currentTimeMillis.
     */
    public void setCooldown(UUID playerUuid, String voucherId, long expiresAt) {
        String sql = "INSERT OR REPLACE INTO voucher_cooldowns (player_uuid, voucher_id, expires_at) " +
                "VALUES (?, ?, ?)";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, playerUuid.toString());
            stmt.setString(2, voucherId);
            stmt.setLong(3, expiresAt);

            stmt.executeUpdate();

        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to set cooldown: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * True only while a row exists and the current time is strictly before its deadline; for
     * example, expires_at 5000 checked at 5000 gives false. A missing row or a failed query also
     * gives false, so an error never blocks a player.
     */
    public boolean hasCooldown(UUID playerUuid, String voucherId) {
        String sql = "SELECT expires_at FROM voucher_cooldowns WHERE player_uuid = ? AND voucher_id = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, playerUuid.toString());
            stmt.setString(2, voucherId);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    long expiresAt = rs.getLong("expires_at");
                    return System.currentTimeMillis() < expiresAt;
                }
            }

        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to check cooldown: " + e.getMessage());
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Deletes rows whose deadline has passed. Expired rows that are left behind don't change
     * hasCooldown, which checks the time itself. Failures log a warning rather than a severe
     * message.
     */
    public void cleanupOldCooldowns() {
        try {
            String sql = "DELETE FROM voucher_cooldowns WHERE expires_at < ?";
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setLong(1, System.currentTimeMillis());
                int cleaned = stmt.executeUpdate();
                
                if (cleaned > 0) {
                    plugin.getLogger().info("Cleaned up " + cleaned + " old cooldown entries");
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to cleanup old cooldowns: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Exposes the shared connection, so closing it through this reference affects every method
     * here.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * A SQLException from isClosed counts as disconnected.
     */
    public boolean isConnected() {
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Does nothing when the connection was never opened or is already closed, so a second call
     * neither closes nor logs again.
     */
    public void close() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
                plugin.getLogger().info("Database connection closed.");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to close database connection: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
