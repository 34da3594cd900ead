// Stand-in for Discord's servers: guild 100, channels 200 (verify) and 201, role 300, bot user 1.
package discord;

import net.dv8tion.jda.api.utils.data.DataObject;
import okhttp3.*;
import okhttp3.mockwebserver.*;
import okhttp3.mockwebserver.Dispatcher;

import java.io.*;
import java.nio.file.*;
import java.util.concurrent.*;

public class DiscordStandIn extends WebSocketListener {

  public static final String TOKEN = "stand-in-token";
  // "#channel text", "role R to U", "closed": what the bot did
  public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
  private final MockWebServer server = new MockWebServer();
  private WebSocket gateway;

  public DiscordStandIn(int port) throws IOException {
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        String[] parts = path.split("/");
        MockResponse response = new MockResponse();
        if (path.equals("/")) return response.withWebSocketUpgrade(DiscordStandIn.this);
        if (!request.getHeader("Authorization").equals("Bot " + TOKEN)) return response.setResponseCode(401);
        switch (request.getMethod() + path.replaceAll("/\\d+", "/_")) {
          case "GET/users/@me": return response.setBody(user("1"));
          // Any user id gets a member here, whereas Discord answers an id outside the guild with
          // an Unknown Member error.
          case "GET/guilds/_/members/_": return response.setBody(member(parts[4]));
          case "POST/channels/_/messages":
            String content = DataObject.fromJson(request.getBody().readUtf8()).getString("content");
            record("#" + parts[2] + " " + content);
            return response.setBody(message(parts[2], "1", content));
          case "PUT/guilds/_/members/_/roles/_":
            record("role " + parts[6] + " to " + parts[4]);
            return response.setResponseCode(204);
        }
        return response.setResponseCode(404);
      }
    });
    server.start(port);
  }

  // Prints its settings; writes them into a new config.yml.
  public void writeConfig(File dataFolder, String token) throws IOException {
    String settings = "\ndiscord:\n  token: %s\n  guild-id: '100'\n  verify-channel-id: '200'\n  verified-role-id: '300'\n"
        .formatted(token) + "  api-url: " + server.url("/") + "\n  gateway-url: " + server.url("/").toString().replace("http", "ws");
    System.out.println("config.yml:" + settings);
    File file = new File(dataFolder, "config.yml");
    dataFolder.mkdirs();
    if (!file.exists()) {
      Files.copy(getClass().getResourceAsStream("/config.yml"), file.toPath());
      Files.writeString(file.toPath(), settings, StandardOpenOption.APPEND);
    }
  }

  @Override
  public void onOpen(WebSocket webSocket, Response response) {
    gateway = webSocket;
    webSocket.send("{\"op\":10,\"d\":{\"heartbeat_interval\":45000}}");
  }

  @Override
  public void onMessage(WebSocket webSocket, String text) {
    int op = DataObject.fromJson(text).getInt("op");
    if (op == 1) webSocket.send("{\"op\":11}");
    // Any identify gets READY with no token check, whereas Discord closes the gateway on a bad
    // token; only the REST calls here reject a wrong token.
    if (op != 2) return;
    send("READY", "{\"session_id\":\"s\",\"user\":" + user("1") + ",\"guilds\":[{\"id\":\"100\"}],\"private_channels\":[]}");
    send("GUILD_CREATE", """
        {"id":"100","name":"guild","owner_id":"1","afk_timeout":300,"member_count":1,"members":[%s],
        "roles":[{"id":"300","name":"verified","color":0,"position":1,"permissions":"0"}],"channels":[
        {"id":"200","type":0,"name":"verify","position":0,"permission_overwrites":[]},
        {"id":"201","type":0,"name":"other","position":1,"permission_overwrites":[]}],
        "threads":[],"guild_scheduled_events":[],"emojis":[],"voice_states":[]}""".formatted(member("1")));
  }

  @Override
  public void onClosing(WebSocket webSocket, int code, String reason) {
    webSocket.close(code, null);
    record("closed");
  }

  public void post(String channel, String userId, String text) { send("MESSAGE_CREATE", message(channel, userId, text)); }

  public void close() throws IOException { server.shutdown(); }

  private void send(String type, String data) { gateway.send("{\"op\":0,\"t\":\"" + type + "\",\"d\":" + data + "}"); }

  private void record(String event) {
    System.out.println("Discord: " + event);
    events.add(event);
  }

  private static String user(String id) { return "{\"id\":\"%s\",\"username\":\"user%1$s\",\"bot\":%s}".formatted(id, id.equals("1")); }

  private static String member(String id) { return "{\"user\":" + user(id) + ",\"roles\":[]}"; }

  private static String message(String channel, String author, String content) {
    return DataObject.fromJson("""
        {"id":"%d","type":0,"channel_id":"%s","guild_id":"100","author":%s,"member":{"roles":[]},
        "mentions":[],"mention_roles":[]}""".formatted(System.nanoTime(), channel, user(author)))
        .put("content", content).toString();
  }
}
