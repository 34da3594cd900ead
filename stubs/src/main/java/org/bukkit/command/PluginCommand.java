// Stand-in for the Bukkit API.
package org.bukkit.command;

public class PluginCommand extends Command {

  private final String usage;
  private CommandExecutor executor;
  private TabCompleter completer;

  public PluginCommand(String usage) { this.usage = usage; }

  public void setExecutor(CommandExecutor executor) { this.executor = executor; }

  public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

  /**
   * Has no enabled or permission check, unlike Bukkit.
   */
  public boolean execute(CommandSender sender, String label, String[] args) {
    if (executor.onCommand(sender, this, label, args)) return true;
    sender.sendMessage(usage.replace("<command>", label));
    return false;
  }
}
