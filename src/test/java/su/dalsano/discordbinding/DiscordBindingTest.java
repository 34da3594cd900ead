/*
 * Runs the plugin end to end. DiscordStandIn serves the Discord REST and gateway endpoints locally
 * and queues each bot action as text, and Server loads the plugin and feeds it logins and
 * commands. Each test gets a fresh plugin and database in a temporary folder, then checks the bot
 * actions via next(), the login results and the whitelist.
 */
package su.dalsano.discordbinding;

import discord.DiscordStandIn;
import org.bukkit.Server;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.sql.*;
import java.util.*;
import java.util.concurrent.TimeUnit;

import static org.bukkit.event.player.AsyncPlayerPreLoginEvent.Result.*;
import static org.junit.jupiter.api.Assertions.*;

class DiscordBindingTest {

    @TempDir
    File folder;
    DiscordStandIn discord;
    Server server;
    DiscordBinding plugin;

    @BeforeEach
    void start() throws Exception {
        discord = new DiscordStandIn(0);
        plugin = start("main", DiscordStandIn.TOKEN);
    }

    @AfterEach
    void stop() throws Exception {
        plugin.onDisable();
        discord.close();
    }

    /**
     * The root folder keeps plugins apart, so the "wrong" plugin gets its own config and database;
     * an existing config.yml is left as it is.
     */
    DiscordBinding start(String root, String token) throws Exception {
        discord.writeConfig(new File(folder, root + "/plugins/DiscordBinding"), token);
        server = new Server(new File(folder, root));
        return (DiscordBinding) server.loadPlugin();
    }

    /**
     * Waits up to nine seconds and gives null on timeout, so a missing bot action fails the
     * assertion instead of hanging.
     */
    String next() throws InterruptedException {
        return discord.events.poll(9, TimeUnit.SECONDS);
    }

    String code(String player) throws Exception {
        AsyncPlayerPreLoginEvent event = server.login(player);
        // Takes the first run of six digits, so "Code 123456." gives "123456"; a message without
        // one comes back whole and fails the checks below.
        String code = event.getKickMessage().replaceAll(".*?(\\d{6}).*", "$1");
        assertEquals(KICK_WHITELIST, event.getLoginResult());
        assertEquals(plugin.cfg("messages.kick").replace("%code%", code), event.getKickMessage());
        return code;
    }

    @Test
    void codeInDiscordBindsPlayer() throws Exception {
        discord.post("200", "42", code("Steve"));
        // A set, because the channel reply and the role grant may arrive in either order.
        assertEquals(Set.of("#200 ✅ Steve привязан.", "role 300 to 42"), Set.of(next(), next()));
        // An empty task on the single-thread main executor finishes only after everything queued
        // before it, so work the plugin queued there has run before the whitelist check.
        server.runTask(plugin, () -> {}).get();
        assertTrue(server.whitelist.contains("Steve"));
        assertEquals(ALLOWED, server.login("Steve").getLoginResult());
    }

    @Test
    void discordRefusals() throws Exception {
        discord.post("200", "43", "12345");
        assertEquals("#200 ❌ Неверный код.", next());
        String code = code("Steve");
        try (Connection database = DriverManager.getConnection("jdbc:sqlite:" + plugin.getDataFolder() + "/auth.db")) {
            // Ages the pending code by 600000, so that Steve's own code is refused too.
            PreparedStatement expire = database.prepareStatement("UPDATE pending_codes SET created_at = created_at - ?");
            expire.setLong(1, 600_000);
            expire.executeUpdate();
        }
        discord.post("200", "43", code);
        assertEquals("#200 ❌ Неверный код.", next());
        plugin.getDatabase().verifyPlayer("Alex", "43");
        // These two get no reply, one being from the bot's own user 1 and one in channel 201, so
        // the next event answers Bob's code, refused because id 43 is bound to Alex.
        discord.post("200", "1", "12345");
        discord.post("201", "43", "12345");
        discord.post("200", "43", code("Bob"));
        assertEquals("#200 ❌ Уже привязан к Alex.", next());
    }

    @Test
    void verifyCommand() throws Exception {
        List<String> said = new ArrayList<>();
        server.dispatchCommand(said::add, "verify Steve 42");
        assertEquals("role 300 to 42", next());
        assertTrue(server.whitelist.contains("Steve"));
        assertEquals(ALLOWED, server.login("Steve").getLoginResult());
        server.dispatchCommand(said::add, "verify Alex");
        server.dispatchCommand(said::add, "verify Alex 42");
        assertEquals(List.of("§aSteve привязан.", "/verify <игрок> <discord-id>", "❌ Уже привязан к Steve."), said);
    }

    @Test
    void stopAndFailures() throws Exception {
        server.disablePlugin(plugin);
        assertEquals("closed", next());
        assertEquals(KICK_OTHER, server.login("Steve").getLoginResult());
        // A wrong token gets 401 from DiscordStandIn, and the plugin ends up disabled.
        assertFalse(start("wrong", "wrong").isEnabled());
    }
}
