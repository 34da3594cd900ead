/*
 * Plugin entry point. On enable it opens the database, then starts the Discord bot, and only after
 * both succeed registers the login listener and the verify command. If either step fails, the
 * plugin disables itself before anything is registered. The other classes reach the shared
 * database, the bot and config text through its accessors.
 */
package su.dalsano.discordbinding;

import org.bukkit.plugin.java.JavaPlugin;

public class DiscordBinding extends JavaPlugin {

    private DatabaseManager database;
    private DiscordBot discordBot;

    @Override
    public void onEnable() {
        // Writes the bundled config only when none exists, so getConfig has the expected keys.
        saveDefaultConfig();

        database = new DatabaseManager(this);
        try {
            database.connect();
            getLogger().info("SQLite подключена.");
        } catch (Exception e) {
            getLogger().severe("Ошибка подключения к SQLite: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        discordBot = new DiscordBot(this);
        try {
            discordBot.start();
        } catch (Exception e) {
            getLogger().severe("Ошибка запуска Discord бота: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Registered last, so logins are never checked against a database that failed to open.
        getServer().getPluginManager().registerEvents(new AuthListener(this), this);
        getCommand("verify").setExecutor(new VerifyCommand(this));
        getCommand("verify").setTabCompleter(new VerifyCommand(this));

        getLogger().info("DiscordBinding включён.");
    }

    @Override
    public void onDisable() {
        // The null checks cover an early failure in onEnable, where the bot or database was never
        // created before the plugin disabled itself.
        if (discordBot != null) discordBot.shutdown();
        if (database != null) database.disconnect();
        getLogger().info("DiscordBinding выключён.");
    }

    public DatabaseManager getDatabase() {
        return database;
    }

    public DiscordBot getDiscordBot() {
        return discordBot;
    }

    /**
     * A missing key gives an empty string. A literal backslash-n in the config text becomes a real
     * line break, so "a\nb" written in YAML shows as two lines.
     */
    public String cfg(String path) {
        return getConfig().getString(path, "").replace("\\n", "\n");
    }
}
