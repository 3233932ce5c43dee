/*
 * Stand-in for the app's web server, which can't be had here; it is not the real server. It serves
 * a short placeholder page at /1/ and takes the presence posts at /1/api.php, printing one line per
 * valid presence. Run: java stubs/AppServer.java PORT (listens on 127.0.0.1), then start the app
 * with -Dshengyou.server=http://127.0.0.1:PORT. Tests start it in their own JVM.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 声友网页服务器的替身：占位页面和 presence 接口。 */
public class AppServer {
  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]), System.out::println);
  }

  /** 在 127.0.0.1:port 启动；每条有效 presence 交给 sink 一行。 */
  public static HttpServer start(int port, Consumer<String> sink) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/1/", ex -> answer(ex, 200, "text/html; charset=utf-8",
        "<!doctype html><title>声友</title><p>Stand-in for the 声友 web server.</p>"));
    server.createContext("/1/api.php", ex -> {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String room = field(body, "room");
      String user = field(body, "user");
      String token = field(body, "member_token");
      if ("presence".equals(field(body, "action")) && room != null && room.length() == 6
          && user != null && !user.isEmpty() && token != null && token.length() == 64) {
        sink.accept("presence room=" + room + " user=" + user + " member_token=" + token);
        answer(ex, 200, "application/json", "{\"ok\":true}");
      } else {
        answer(ex, 400, "application/json", "{\"ok\":false}");
      }
    });
    server.start();
    return server;
  }

  /** 取扁平 JSON 对象里的字符串字段；没有时为 null。 */
  private static String field(String json, String name) {
    // The app posts one flat object of plain strings, so a pattern per key is enough here.
    Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
    return m.find() ? m.group(1) : null;
  }

  private static void answer(HttpExchange ex, int code, String type, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, bytes.length);
    try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
  }
}
