// Stand-in for the traffic feed, whose signs service needs an account that can't be had here:
// a small HTTP server on this machine. GET /signs answers the folder's signs.xml only to a
// request whose username and password headers are the ones the server was started with, and
// 401 to any other; GET /cameras/<file> serves the camera images of the folder's cameras/.
package trafficfeed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FeedServer {

  public static HttpServer start(int port, final String username, final String password,
      final File folder) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/signs", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        boolean allowed = username.equals(exchange.getRequestHeaders().getFirst("username"))
            && password.equals(exchange.getRequestHeaders().getFirst("password"));
        send(exchange, allowed ? new File(folder, "signs.xml") : null, 401, "text/xml");
      }
    });
    server.createContext("/cameras/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        File image = new File(folder, "cameras/" + new File(exchange.getRequestURI().getPath()).getName());
        send(exchange, image, 404, "image/png");
      }
    });
    server.start();
    return server;
  }

  /** Answers with the file, or with the error status and no body when there is no such file. */
  private static void send(HttpExchange exchange, File file, int errorStatus, String type)
      throws IOException {
    if (file == null || !file.isFile()) {
      exchange.sendResponseHeaders(errorStatus, -1);
    } else {
      byte[] body = Files.readAllBytes(file.toPath());
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
    exchange.close();
  }
}
