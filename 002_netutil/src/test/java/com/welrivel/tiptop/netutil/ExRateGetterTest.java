/*
 * Exercises ExRateGetter, which finds the DownloadTxt link in a page, downloads the rate file
 * behind it, and prints an exit status and save path. One test runs the whole program in a child
 * JVM with a local site as its HTTP proxy. The others call parseUrl, getContent and main in
 * process against the HttpServer from server(). That server's shared counter numbers each request,
 * so retries show in the body.
 */
package com.welrivel.tiptop.netutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class ExRateGetterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Launcher of the running JVM, so child processes use the same runtime.
     */
    private static String java() {
        return new File(System.getProperty("java.home"), "bin/java").getPath();
    }

    /** Starts the stand-in of stubs/ on the rate file and runs the program through it as a proxy. */
    @Test
    public void mainSavesTheRateFile() throws Exception {
        File rates = tmp.newFile("rates.txt");
        // CRLF line ends are written here, and the saved copy is later expected with LF ends and a
        // final newline.
        Files.write(rates.toPath(), "Currency Rate\r\nUSD 30.1\r\nJPY 0.2".getBytes(StandardCharsets.US_ASCII));
        // Port 0 lets the site pick a free port. Its first output line ends with that port after
        // the last colon. Reading it first also ensures the site listens before the getter starts.
        Process site = new ProcessBuilder(java(), "../stubs/RateSite.java", "0", rates.getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            String listening = new BufferedReader(new InputStreamReader(site.getInputStream())).readLine();
            String port = listening.substring(listening.lastIndexOf(':') + 1);
            File saveDir = tmp.newFolder();
            File out = tmp.newFile();
            // The proxy properties send every HTTP request of the getter to the local site,
            // whatever host the request names.
            ProcessBuilder getter = new ProcessBuilder(java(), "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + port,
                    "-cp", System.getProperty("java.class.path"), ExRateGetter.class.getName())
                    .redirectOutput(out).redirectError(ProcessBuilder.Redirect.INHERIT);
            // TEMPDIR picks the directory the file is saved in, and LANG gives the child a UTF-8
            // locale.
            getter.environment().put("TEMPDIR", saveDir.getPath());
            getter.environment().put("LANG", "C.UTF-8");
            assertEquals(0, getter.start().waitFor());
            File saved = new File(saveDir, "rates.txt");
            String stdout = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
            // Output ends with status 0 and the quoted save path, whose file name comes from the
            // Content-Disposition filename sent by the site.
            assertTrue(stdout, stdout.endsWith("0 \"" + saved.getPath() + "\"\n"));
            assertEquals("Currency Rate\nUSD 30.1\nJPY 0.2\n",
                    new String(Files.readAllBytes(saved.toPath()), StandardCharsets.US_ASCII));
        }
        finally {
            // The site runs until killed, so it is destroyed even when an assertion fails.
            site.destroy();
        }
    }

    @Test
    public void parseUrlFindsTheDownloadLink() throws Exception {
        String page = "<p>\n<input name=\"DownloadTxt\" type=\"button\" onclick=\"self.location.href='/get?a=1&amp;b=2'\" />\n";
        assertEquals("http://bank/get?a=1&b=2", new ExRateGetter().parseUrl("bank", page));
        // An input without an onclick target makes parseUrl throw.
        assertThrows(RuntimeException.class,
                () -> new ExRateGetter().parseUrl("bank", "<input name=\"DownloadTxt\" type=\"button\" />"));

        HttpServer server = server();
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            // main writes to System.out, so output is captured here and restored in finally. The
            // page served by server() carries no DownloadTxt link.
            System.setOut(new PrintStream(buf, true, "UTF-8"));
            ExRateGetter.main(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/page"});
        }
        finally {
            System.setOut(stdout);
            server.stop(0);
        }
        // On this failure main returns after printing -1 and the quoted exception text.
        assertTrue(buf.toString("UTF-8").endsWith("-1 \"java.lang.RuntimeException: Can't get the suitable URL.\"\n"));
    }

    @Test
    public void getContentRetriesUntilOk() throws Exception {
        HttpServer server = server();
        ExRateGetter getter = new ExRateGetter();
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/busy");
        try {
            // The first /busy request gets 503. With two retries and a sleep of 10 between them,
            // the second request succeeds, so the body is answer 2 plus a newline.
            getter.setRetryCount(2);
            getter.setSleepTime(10);
            assertEquals("answer 2\n", getter.getContent(url));
        }
        finally {
            server.stop(0);
        }
        // a refused connection reads nothing
        assertEquals("", getter.getContent(url));
    }

    /** An unquoted filename is saved, and a download cut short is deleted and leaves no save path. */
    @Test
    public void getContentSavesTheFileAndDropsACutOne() throws Exception {
        HttpServer server = server();
        try {
            ExRateGetter getter = new ExRateGetter();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // A Content-Disposition filename makes getContent save the body under that name, and
            // getSaveFilePath then holds its full path.
            getter.getContent(new URL(base + "/named"));
            File saved = new File(getter.getSaveFilePath());
            assertEquals("exrate-test.txt", saved.getName());
            assertEquals("answer 1\n", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            // The /cut response breaks off inside the body, so the file is deleted and the save
            // path is set to null. Since /cut names the same file, the copy kept from the previous
            // call is gone too.
            getter.getContent(new URL(base + "/cut"));
            assertNull(getter.getSaveFilePath());
            assertFalse(saved.exists());
        }
        finally {
            server.stop(0);
        }
    }

    /**
     * Answers "answer N" to the Nth request, with 503 to the first request for /busy. /named and
     * /cut name the file exrate-test.txt, and /cut drops the connection within the body.
     */
    private static HttpServer server() throws Exception {
        // Shared by every request to this server, so the Nth request gets answer N.
        final AtomicInteger calls = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            int n = calls.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("answer " + n).getBytes(StandardCharsets.UTF_8);
            if (path.equals("/named") || path.equals("/cut")) {
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=exrate-test.txt");
            }
            // A length of 0 makes the response chunked for /cut, so the body has no declared end
            // the client could check against.
            exchange.sendResponseHeaders(n == 1 && path.equals("/busy") ? 503 : 200, path.equals("/cut") ? 0 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.flush();
            if (path.equals("/cut")) {
                // Throwing after the flush aborts the exchange before the chunked body is
                // terminated, so the client sees a download cut short.
                throw new IOException("cut");
            }
            out.close();
        });
        server.start();
        return server;
    }
}
