// Stand-in for the bank's exchange-rate site, so that ExRateGetter can run on a machine that does
// not reach the bank. Any path answers a page with the DownloadTxt link; the link's path answers
// the rate file named on the command line. It binds to 127.0.0.1 and is reached as an HTTP proxy:
//   java stubs/RateSite.java <port> <rate file>      (port 0 picks a free one)
//   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> -jar 002_netutil/target/netutil-1.0.jar

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;

public class RateSite {

    static final String DOWNLOAD = "/download";

    public static void main(String[] args) throws Exception {
        Path rates = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            // Through a proxy the request URI is absolute, so route by its path alone.
            if (DOWNLOAD.equals(exchange.getRequestURI().getPath())) {
                body = Files.readAllBytes(rates);
                exchange.getResponseHeaders().set("Content-Disposition",
                        "attachment; filename=\"" + rates.getFileName() + "\"");
            }
            else {
                body = ("<html><body>\n<input name=\"DownloadTxt\" type=\"button\" onclick=\"self.location.href='"
                        + DOWNLOAD + "?type=txt&amp;lang=zh-TW'\" />\n</body></html>\n").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort());
    }
}
