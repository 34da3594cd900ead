/*
 * Binds a Minecraft player to a Discord user id by hand for the verify command. It refuses a
 * Discord id that is already bound. Otherwise it stores the binding, whitelists the player through
 * a console command and asks the bot to give the Discord role.
 */
package su.dalsano.discordbinding;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

import java.util.List;

public class VerifyCommand implements CommandExecutor, TabCompleter {

    private final DiscordBinding plugin;

    public VerifyCommand(DiscordBinding plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The arguments must be exactly the player and then the Discord id; returning false makes
        // the server print the command's usage, as "verify Alex" does in the tests.
        if (args.length != 2) return false;

        try {
            String existingPlayer = plugin.getDatabase().getPlayerByDiscordId(args[1]);
            if (existingPlayer != null) {
                sender.sendMessage(plugin.cfg("messages.already-verified").replace("%player%", existingPlayer));
                return true;
            }

            plugin.getDatabase().verifyPlayer(args[0], args[1]);
            plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), "whitelist add " + args[0]);
            plugin.getDiscordBot().giveRole(args[1]);
            sender.sendMessage(plugin.cfg("messages.verified-command").replace("%player%", args[0]));
        } catch (Exception e) {
            plugin.getLogger().severe("Database error on /verify: " + e.getMessage());
            sender.sendMessage("§cВнутренняя ошибка сервера. Попробуй позже.");
        }
        return true;
    }

    // null: the server offers the names of online players
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return args.length == 1 ? null : List.of();
    }
}
