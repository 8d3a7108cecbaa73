/*
 * Runs the webapp over real HTTP against a temporary store. startServer fills a root directory
 * with a subdirectory, a file with "&" in its name, a data.nc file and a dot file. It points
 * junami.fs_dir_store_root at that root before starting Jetty on a free port. Each test fetches
 * pages with get and checks the HTML index, the JSON listing, raw file bytes, identical output
 * under concurrent listings, and error statuses with their messages. The helpers write, start, get
 * and Response are package-level so SettingsTest can reuse them.
 */
package one.junami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the webapp of src/main/webapp, its web.xml included, in an embedded Jetty at /junami.
 */
public class WebifyServletTest {

    /**
     * One server is shared by every test in the class. It is started once in startServer and
     * stopped in stopServer.
     */
    private static Server server;

    /**
     * Keeps the raw body bytes, so a test can decode them as text or compare them exactly.
     */
    static class Response {
        int status;
        String contentType;
        byte[] body;

        String text() throws Exception {
            return new String(body, "UTF-8");
        }
    }

    static File write(File dir, String name, String content) throws Exception {
        File file = new File(dir, name);
        // Creating the parent directories lets a name such as "sub/inner.txt" place the file in a
        // subdirectory.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    /**
     * @param overrideDescriptor a web.xml laid over the real one, or null
     */
    static Server start(String overrideDescriptor) throws Exception {
        // Port 0 lets the system pick a free port, and get reads the real port back from the first
        // connector.
        Server server = new Server(0);
        // The resource base is a relative path, so it resolves against the working directory,
        // which must be the project root.
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/junami");
        if (overrideDescriptor != null) {
            webapp.addOverrideDescriptor(overrideDescriptor);
        }
        server.setHandler(webapp);
        server.start();
        return server;
    }

    static Response get(Server server, String path) throws Exception {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        // Redirects are not followed, so a redirect shows up as its own status instead of as the
        // target's page.
        connection.setInstanceFollowRedirects(false);
        Response response = new Response();
        response.status = connection.getResponseCode();
        response.contentType = connection.getContentType();
        // HttpURLConnection throws from getInputStream for statuses of 400 and up, so those bodies
        // are read from getErrorStream. That stream can be null, which the loop guards against by
        // leaving the body empty.
        InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; in != null && (n = in.read(chunk)) != -1; ) {
            buf.write(chunk, 0, n);
        }
        response.body = buf.toByteArray();
        return response;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        File root = Files.createTempDirectory("junami").toFile();
        write(root, "sub/inner.txt", "inner");
        write(root, "a&b.txt", "hello\n");
        // data.nc is the one file the index test expects to get the w10n link and the meta link.
        write(root, "data.nc", "netcdf").setLastModified(1000000000000L);
        // The dot file must not show up in the index, which is checked further down.
        write(root, ".hidden", "secret");
        // The property is set before the server starts, so the webapp serves this root.
        System.setProperty("junami.fs_dir_store_root", root.getPath());
        server = start(null);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
        System.clearProperty("junami.fs_dir_store_root");
    }

    @Test
    public void directoryGivesHtmlIndex() throws Exception {
        Response response = get(server, "/junami/");
        assertEquals(200, response.status);
        assertTrue(response.contentType.startsWith("text/html"));
        String html = response.text();
        assertTrue(html.contains("<h1>Index of /junami/</h1>"));
        assertTrue(html.contains("var opter"));
        // Directories must be listed before files, so the link to sub comes before the link to
        // a&b.txt. The "&" is escaped as &amp; in both the href and the link text.
        int sub = html.indexOf("href=\"/junami/sub/\">sub/</a>");
        int file = html.indexOf("href=\"/junami/a&amp;b.txt\">a&amp;b.txt</a>");
        assertTrue(html, sub > 0 && file > sub);
        // 6 is the byte size of "hello\n" in a&b.txt.
        assertTrue(html.contains("<td align=\"right\">6</td>"));
        // The regex captures the item id, and the backreference \1 requires the onclick to pass
        // that same id to opter.show.
        assertTrue(html, Pattern.compile("<span class=\"w10n\"><a id=\"(item\\d)\" href=\"/junami/data.nc\""
                + " onclick=\"opter.show\\('\\1'\\); return false;\">").matcher(html).find());
        assertTrue(html.contains("href=\"/junami/data.nc/?output=html\""));
        assertFalse(html.contains(".hidden"));
        assertTrue(html.contains("<em>application:treevotee/junami-0.7.0p1r1, spec:w10n</em>"));

        assertTrue(get(server, "/junami/sub/").text().contains("href=\"/junami/sub/inner.txt\""));
    }

    @Test
    public void directoryGivesJsonOnRequest() throws Exception {
        Response response = get(server, "/junami/sub/?output=json");
        assertEquals(200, response.status);
        assertTrue(response.contentType.startsWith("application/json"));
        String json = response.text();
        // The sub listing has a single leaf, inner.txt, whose attributes are mtime and then size
        // 5. The identifier "/sub/" has its slashes escaped by the JSON output.
        assertTrue(json, json.contains("\"leaves\":[{\"attributes\":[{\"name\":\"mtime\""));
        assertTrue(json, json.contains("{\"name\":\"size\",\"value\":5}],\"name\":\"inner.txt\"}]"));
        assertTrue(json, json.contains("{\"name\":\"identifier\",\"value\":\"\\/sub\\/\"}"));
    }

    @Test
    public void listingsAtTheSameTimeKeepTheirMtimes() throws Exception {
        // The serial response is the baseline. Then 400 requests run on 8 threads, and any one
        // whose mtimes or other text differ fails the equality check.
        String expected = get(server, "/junami/?output=json").text();
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<String>> listings = new ArrayList<>();
        for (int i = 0; i < 400; i++) {
            listings.add(pool.submit(() -> get(server, "/junami/?output=json").text()));
        }
        for (Future<String> listing : listings) {
            assertEquals(expected, listing.get());
        }
        pool.shutdown();
    }

    @Test
    public void fileGivesItsBytes() throws Exception {
        Response response = get(server, "/junami/a&b.txt");
        assertEquals(200, response.status);
        // A leaf's data comes back as octet-stream even though the file name ends in .txt.
        assertEquals("application/octet-stream", response.contentType);
        assertEquals("hello\n", response.text());
    }

    private static void assertError(String path, int status, String message) throws Exception {
        Response response = get(server, path);
        assertEquals(path, status, response.status);
        assertTrue(response.text(), response.text().contains(message));
    }

    @Test
    public void failuresEndInErrorStatusWithMessage() throws Exception {
        // In order: a missing name, a leaf asked for as a node by a trailing slash, and a node
        // asked for as data without one each give 404. An unknown output format gives 500.
        assertError("/junami/nonesuch", 404, "Node non-existent: /nonesuch");
        assertError("/junami/data.nc/", 404, "Not a node: /data.nc/");
        assertError("/junami/sub", 404, "Data is undefined for non-leaf /sub");
        assertError("/junami/?output=nonesuch", 500, "output format nonesuch");
    }
}
