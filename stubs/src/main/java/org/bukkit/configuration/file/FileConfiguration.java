// Stand-in for the Bukkit API.
package org.bukkit.configuration.file;

import java.util.Map;

public class FileConfiguration {

  private final Map<?, ?> root;

  public FileConfiguration(Map<?, ?> root) { this.root = root; }

  /**
   * A missing key gives null; Bukkit falls back to jar defaults.
   */
  public String getString(String path) { return getString(path, null); }

  public String getString(String path, String def) {
    Object node = root;
    for (String key : path.split("\\.")) node = node instanceof Map<?, ?> map ? map.get(key) : null;
    return node == null ? def : node.toString();
  }
}
