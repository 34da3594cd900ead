// Stand-in for the Bukkit API.
package org.bukkit.event.player;

public class AsyncPlayerPreLoginEvent {

  /**
   * Bukkit also has KICK_FULL and KICK_BANNED.
   */
  public enum Result { ALLOWED, KICK_WHITELIST, KICK_OTHER }

  private final String name;
  private Result result = Result.ALLOWED;
  private String kickMessage;

  public AsyncPlayerPreLoginEvent(String name) { this.name = name; }

  public String getName() { return name; }

  public Result getLoginResult() { return result; }

  public String getKickMessage() { return kickMessage; }

  public void allow() { result = Result.ALLOWED; }

  public void disallow(Result result, String message) {
    this.result = result;
    kickMessage = message;
  }
}
