/*
 * Keeps verification state in one SQLite file through a single shared connection. It holds pending
 * codes keyed by player name and finished bindings of player name to Discord id. connect must run
 * before any other method, because they all use the connection field. A code is written when a
 * login is refused, looked up when it is posted in Discord, and then replaced by a binding row
 * that the next login checks.
 */
package su.dalsano.discordbinding;

import java.io.File;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseManager {

    private final DiscordBinding plugin;
    private Connection connection;

    public DatabaseManager(DiscordBinding plugin) {
        this.plugin = plugin;
    }

    public void connect() throws SQLException {
        File dbFile = new File(plugin.getDataFolder(), "auth.db");
        // The database file sits in the plugin's data folder, so it persists across restarts.
        connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
        createTables();
    }

    private void createTables() throws SQLException {
        try (Statement stmt = connection.createStatement()) {

            // IF NOT EXISTS keeps existing rows when an existing file is opened again. player_name
            // is the primary key in both tables, which is what the INSERT OR REPLACE statements
            // rely on to keep one row per name.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS verified_players (
                        player_name TEXT PRIMARY KEY,
                        discord_id  TEXT NOT NULL,
                        verified_at INTEGER NOT NULL
                    )
                    """);

            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pending_codes (
                        player_name TEXT PRIMARY KEY,
                        code        TEXT NOT NULL,
                        created_at  INTEGER NOT NULL
                    )
                    """);
        }
    }

    public String generateCode(String playerName) throws SQLException {
        // nextInt gives 0 to 999999, and %06d zero-pads it. For example, 42 becomes "000042", so
        // the result always matches the bot's six-digit check.
        String code = String.format("%06d", new SecureRandom().nextInt(1_000_000));

        // A new code for the same name overwrites the old row and resets created_at, which
        // restarts the ten-minute window.
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR REPLACE INTO pending_codes (player_name, code, created_at) VALUES (?, ?, ?)")) {
            ps.setString(1, playerName);
            ps.setString(2, code);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        }
        return code;
    }

    /**
     * Returns null when no row has this code or when its row is older than ten minutes. Expired
     * rows are only filtered out here, not removed.
     */
    public String findPlayerByCode(String code) throws SQLException {
        // Code expires after 10 minutes
        long tenMinutesAgo = System.currentTimeMillis() - 10 * 60 * 1000L;

        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT player_name FROM pending_codes WHERE code = ? AND created_at > ?")) {
            ps.setString(1, code);
            ps.setLong(2, tenMinutesAgo);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString("player_name") : null;
        }
    }

    public void deleteCode(String playerName) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM pending_codes WHERE player_name = ?")) {
            ps.setString(1, playerName);
            ps.executeUpdate();
        }
    }

    /**
     * Replacing by player_name means a re-verified name takes the new Discord id.
     */
    public void verifyPlayer(String playerName, String discordId) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR REPLACE INTO verified_players (player_name, discord_id, verified_at) VALUES (?, ?, ?)")) {
            ps.setString(1, playerName);
            ps.setString(2, discordId);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        }
        // Removing the pending code after the binding is stored stops the same code from being
        // used again.
        deleteCode(playerName);
    }

    /**
     * True as soon as any row exists for the exact name string.
     */
    public boolean isVerified(String playerName) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT 1 FROM verified_players WHERE player_name = ?")) {
            ps.setString(1, playerName);
            return ps.executeQuery().next();
        }
    }

    public String getPlayerByDiscordId(String discordId) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT player_name FROM verified_players WHERE discord_id = ?")) {
            ps.setString(1, discordId);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString("player_name") : null;
        }
    }

    /**
     * Tolerates a connection that was never opened or is already closed. Errors while closing are
     * swallowed so shutdown continues.
     */
    public void disconnect() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException ignored) {
        }
    }
}
