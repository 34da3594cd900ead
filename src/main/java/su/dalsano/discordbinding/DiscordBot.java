/*
 * Discord side of verification. It watches one configured channel for six-digit codes and checks
 * them against the database off the server thread. A valid code is stored as a binding, the player
 * is whitelisted through a console command on the main thread, the member gets the verified role,
 * and the bot replies in the channel. start blocks until the bot is connected and must run before
 * giveRole can act.
 */
package su.dalsano.discordbinding;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.SessionControllerAdapter;

public class DiscordBot extends ListenerAdapter {

    private final DiscordBinding plugin;
    private JDA jda;
    private final String verifyChannelId;
    private final String guildId;
    private final String verifiedRoleId;

    public DiscordBot(DiscordBinding plugin) {
        this.plugin = plugin;
        // The channel, guild and role ids are read once here, so config changes take effect only
        // for a new instance.
        this.verifyChannelId = plugin.getConfig().getString("discord.verify-channel-id");
        this.guildId         = plugin.getConfig().getString("discord.guild-id");
        this.verifiedRoleId  = plugin.getConfig().getString("discord.verified-role-id");
    }

    public void start() throws Exception {
        String token = plugin.getConfig().getString("discord.token");
        String apiUrl = plugin.getConfig().getString("discord.api-url");
        String gatewayUrl = plugin.getConfig().getString("discord.gateway-url");
        // The MESSAGE_CONTENT intent is what lets getContentRaw return the text of users'
        // messages.
        jda = JDABuilder.createDefault(token)
                .enableIntents(GatewayIntent.GUILD_MESSAGES, GatewayIntent.MESSAGE_CONTENT)
                .addEventListeners(this)
                .setRestConfig(apiUrl == null ? new RestConfig() : new RestConfig().setBaseUrl(apiUrl))
                .setSessionController(gatewayUrl == null ? null : new SessionControllerAdapter() {
                    @Override
                    public String getGateway() {
                        return gatewayUrl;
                    }
                })
                .build();
        // Blocks the calling thread, here onEnable, until the login completes. A failed login
        // throws and disables the plugin.
        jda.awaitReady();
        plugin.getLogger().info("Discord bot connected: " + jda.getSelfUser().getAsTag());
    }

    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        // Skipping bot authors also keeps the bot from reacting to its own replies.
        if (event.getAuthor().isBot()) return;
        if (!event.getChannel().getId().equals(verifyChannelId)) return;

        String content = event.getMessage().getContentRaw().trim();

        // The match is on the trimmed text, so " 012345 " is accepted while "12345" or "1234567"
        // get the invalid-code reply.
        if (!content.matches("\\d{6}")) {
            event.getChannel().sendMessage(plugin.cfg("messages.invalid-code")).queue();
            return;
        }

        String discordId = event.getAuthor().getId();

        // The database calls run on an async task so the server thread is not blocked.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Discord accounts cannot be bound to multiple players
                String existingPlayer = plugin.getDatabase().getPlayerByDiscordId(discordId);
                if (existingPlayer != null) {
                    event.getChannel().sendMessage(
                            plugin.cfg("messages.already-verified").replace("%player%", existingPlayer)
                    ).queue();
                    return;
                }

                String playerName = plugin.getDatabase().findPlayerByCode(content);

                if (playerName == null) {
                    event.getChannel().sendMessage(plugin.cfg("messages.invalid-code")).queue();
                    return;
                }

                plugin.getDatabase().verifyPlayer(playerName, discordId);

                // runTask moves the whitelist command back to the server main thread, where Bukkit
                // commands must be dispatched.
                plugin.getServer().getScheduler().runTask(plugin, () ->
                        plugin.getServer().dispatchCommand(
                                plugin.getServer().getConsoleSender(),
                                "whitelist add " + playerName
                        )
                );

                // The role is granted after the binding is stored. A role failure is only logged
                // and does not undo the verification.
                giveRole(discordId);

                String msg = plugin.cfg("messages.verified-discord").replace("%player%", playerName);
                event.getChannel().sendMessage(msg).queue();

            } catch (Exception e) {
                plugin.getLogger().severe("Error during verification: " + e.getMessage());
                event.getChannel().sendMessage(
                        "❌ Внутренняя ошибка. Обратись к администрации."
                ).queue();
            }
        });
    }

    /**
     * Returns silently when the bot has not started or the guild is not found. Only a missing role
     * is logged.
     */
    public void giveRole(String discordUserId) {
        if (jda == null) return;
        Guild guild = jda.getGuildById(guildId);
        if (guild == null) return;

        Role role = guild.getRoleById(verifiedRoleId);
        if (role == null) {
            plugin.getLogger().warning("Роль не найдена: " + verifiedRoleId);
            return;
        }

        // The member is fetched asynchronously. If it cannot be found, a warning is logged and no
        // role is added.
        guild.retrieveMemberById(discordUserId).queue(
                member -> guild.addRoleToMember(member, role).queue(),
                err -> plugin.getLogger().warning("Не удалось найти участника Discord: " + discordUserId)
        );
    }

    public void shutdown() {
        if (jda != null) jda.shutdown();
    }
}
