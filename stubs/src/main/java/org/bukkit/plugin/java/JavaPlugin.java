// Stand-in for the Bukkit API.
package org.bukkit.plugin.java;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

import java.io.*;
import java.nio.file.Files;
import java.util.logging.Logger;

public abstract class JavaPlugin {

  private Server server;
  private File dataFolder;
  private FileConfiguration config;
  private boolean enabled;

  public final void init(Server server, File dataFolder) {
    this.server = server;
    this.dataFolder = dataFolder;
  }

  public void onEnable() {}

  public void onDisable() {}

  public final boolean isEnabled() { return enabled; }

  public final void setEnabled(boolean enabled) {
    this.enabled = enabled;
    if (enabled) onEnable(); else onDisable();
  }

  public Server getServer() { return server; }

  public File getDataFolder() { return dataFolder; }

  /**
   * Bukkit gives a PluginLogger that prefixes the plugin name.
   */
  public Logger getLogger() { return Logger.getLogger(dataFolder.getName()); }

  public PluginCommand getCommand(String name) { return server.getCommand(name); }

  public void saveDefaultConfig() {
    File file = new File(dataFolder, "config.yml");
    dataFolder.mkdirs();
    try {
      if (!file.exists()) Files.copy(getClass().getResourceAsStream("/config.yml"), file.toPath());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public FileConfiguration getConfig() {
    try {
      // A missing file throws here; Bukkit loads an empty configuration.
      if (config == null) config = new FileConfiguration(new Yaml().load(Files.readString(new File(dataFolder, "config.yml").toPath())));
      return config;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
