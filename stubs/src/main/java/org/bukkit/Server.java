// Stand-in for the Minecraft server (Bukkit's Server, PluginManager, BukkitScheduler), with the README's console.
package org.bukkit;

import discord.DiscordStandIn;
import org.bukkit.command.*;
import org.bukkit.event.*;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.*;

public class Server {

  public final Set<String> whitelist = ConcurrentHashMap.newKeySet();
  private final Map<String, PluginCommand> commands = new HashMap<>();
  private final List<Listener> listeners = new ArrayList<>();
  private final ExecutorService mainThread = Executors.newSingleThreadExecutor();
  private final File folder;

  public Server(File folder) { this.folder = folder; }

  public JavaPlugin loadPlugin() throws ReflectiveOperationException {
    Map<String, Object> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
    ((Map<String, Map<String, String>>) description.get("commands")).forEach((name, command) -> commands.put(name, new PluginCommand(command.get("usage"))));
    JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
    plugin.init(this, new File(folder, "plugins/" + description.get("name")));
    plugin.setEnabled(true);
    return plugin;
  }

  public Server getPluginManager() { return this; }

  public Server getScheduler() { return this; }

  /**
   * Handlers run in the order they were added; Bukkit sorts them by EventPriority, which this
   * ignores.
   */
  public void registerEvents(Listener listener, JavaPlugin plugin) { listeners.add(listener); }

  public void disablePlugin(JavaPlugin plugin) { plugin.setEnabled(false); }

  public AsyncPlayerPreLoginEvent login(String name) throws ReflectiveOperationException {
    AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name);
    for (Listener listener : listeners)
      for (Method method : listener.getClass().getMethods())
        if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) method.invoke(listener, event);
    return event;
  }

  public PluginCommand getCommand(String name) { return commands.get(name); }

  public CommandSender getConsoleSender() { return System.out::println; }

  public boolean dispatchCommand(CommandSender sender, String commandLine) {
    String[] args = commandLine.split(" ");
    if (commandLine.matches("whitelist add \\S+")) {
      whitelist.add(args[2]);
      sender.sendMessage("Added " + args[2] + " to the whitelist");
      return true;
    }
    PluginCommand command = commands.get(args[0]);
    return command != null && command.execute(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
  }

  /**
   * Returns a Future run on one executor thread; Bukkit returns a BukkitTask run on the server
   * thread at the next tick.
   */
  public Future<?> runTask(JavaPlugin plugin, Runnable task) { return mainThread.submit(task); }

  /**
   * Gives nothing back, whereas Bukkit returns a BukkitTask.
   */
  public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) { CompletableFuture.runAsync(task); }

  public static void main(String[] args) throws Exception {
    DiscordStandIn discord = new DiscordStandIn(47600);
    discord.writeConfig(new File("server/plugins/DiscordBinding"), DiscordStandIn.TOKEN);
    Server server = new Server(new File("server"));
    JavaPlugin plugin = server.loadPlugin();
    Scanner console = new Scanner(System.in);
    for (String line; console.hasNextLine() && !(line = console.nextLine()).equals("stop"); ) {
      String[] words = line.split(" ", 3);
      if (line.matches("login \\S+")) System.out.println(Objects.requireNonNullElse(server.login(words[1]).getKickMessage(), "allowed"));
      else if (line.matches("discord \\d+ .+")) discord.post("200", words[1], words[2]);
      else server.dispatchCommand(server.getConsoleSender(), line);
    }
    server.disablePlugin(plugin);
    discord.close();
    server.mainThread.shutdown();
  }
}
