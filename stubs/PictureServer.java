// Stand-in for the picture server that strokes1.changeImage() requests bkg0.jpg ... bkg3.jpg from,
// which can't be reached here. The sketch's JVM reaches it as its HTTP proxy
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>). It answers each request with the file of
// the served folder that the last part of the request's path names, or 404 when there is none.
// Usage: java stubs/PictureServer.java <port, 0 for any free one> <folder>
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PictureServer {
  public static void main(String[] args) throws Exception {
    Path folder = Paths.get(args[1]);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      Path file = folder.resolve(path.substring(path.lastIndexOf('/') + 1));
      if (Files.isRegularFile(file)) {
        byte[] body = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      } else {
        exchange.sendResponseHeaders(404, -1);
      }
      exchange.close();
    });
    server.start();
    System.out.println("Serving " + folder + " on port " + server.getAddress().getPort());
  }
}
