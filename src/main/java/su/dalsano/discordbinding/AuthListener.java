/*
 * Decides every login attempt before the player joins. A name already in the verified table is let
 * in. Any other name gets a fresh six-digit code stored for it and is kicked with the configured
 * message carrying that code. A database failure also blocks the login, with a generic error.
 */
package su.dalsano.discordbinding;

import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class AuthListener implements Listener {

    private final DiscordBinding plugin;

    public AuthListener(DiscordBinding plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST runs after the lower priorities, so the allow or disallow set here overrides earlier
     * plugins' results.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        String name = event.getName();

        try {
            if (plugin.getDatabase().isVerified(name)) {
                // The explicit allow clears any disallow set by an earlier handler.
                event.allow();
                return;
            }

            // Each blocked attempt replaces the stored code, so only the code from the latest kick
            // can be used.
            String code = plugin.getDatabase().generateCode(name);
            String kickMsg = plugin.cfg("messages.kick")
                    .replace("%code%", code);

            String colored = ChatColor.translateAlternateColorCodes('§', kickMsg);

            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_WHITELIST, colored);

        } catch (Exception e) {
            plugin.getLogger().severe("Database error on pre-login: " + e.getMessage());
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    "§cВнутренняя ошибка сервера. Попробуй позже.");
        }
    }
}
