/*
 * Checks that the store root comes from the junami.fs_dir_store_root system property when that
 * property is set, and from the servlet init parameter once it is cleared. Jetty is started twice
 * through the WebifyServletTest helpers, each time with an override web.xml that puts a second
 * directory into fs_dir_store_root. The first run must list a.dat from the property directory and
 * the second must list b.dat from the init-parameter directory.
 */
package one.junami;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Test;

public class SettingsTest {

    /**
     * System properties are shared by the whole JVM, so without this the root, pattern list and
     * prefix would carry over into tests that run later.
     */
    @After
    public void clearProperties() {
        System.clearProperty("junami.fs_dir_store_root");
        System.clearProperty("junami.webifiable_pattern_list_path");
        System.clearProperty("junami.path_prefix");
    }

    @Test
    public void systemPropertyWinsOverInitParameterWhichWinsOverDefault() throws Exception {
        File fromProperty = Files.createTempDirectory("property").toFile();
        WebifyServletTest.write(fromProperty, "a.dat", "a");
        File fromInitParameter = Files.createTempDirectory("init").toFile();
        WebifyServletTest.write(fromInitParameter, "b.dat", "b");
        // The pattern matches both a.dat and b.dat, so whichever root is in use, its file is
        // marked webifiable.
        File patterns = WebifyServletTest.write(Files.createTempDirectory("patterns").toFile(), "list.txt", ".*\\.dat\n");
        // The init-param applies only to the servlet named junami and is laid over the webapp's
        // own web.xml.
        File override = WebifyServletTest.write(Files.createTempDirectory("override").toFile(), "web.xml",
                "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\"><servlet><servlet-name>junami</servlet-name>"
                + "<init-param><param-name>fs_dir_store_root</param-name><param-value>" + fromInitParameter.getPath()
                + "</param-value></init-param></servlet></web-app>");

        System.setProperty("junami.fs_dir_store_root", fromProperty.getPath());
        // an absolute pattern list path is read as it is, not under WEB-INF
        System.setProperty("junami.webifiable_pattern_list_path", patterns.getAbsolutePath());
        // The prefix is expected to come back as the w10n path attribute, which json-simple writes
        // as "\/data".
        System.setProperty("junami.path_prefix", "/data");
        Server server = WebifyServletTest.start(override.getPath());
        try {
            String json = WebifyServletTest.get(server, "/junami/?output=json").text();
            // A.dat marked webifiable shows two things: the root came from the property, and the
            // pattern list was read from its absolute path.
            assertTrue(json, json.contains("{\"name\":\"webifiable\",\"value\":true}],\"name\":\"a.dat\""));
            assertTrue(json, json.contains("{\"name\":\"path\",\"value\":\"\\/data\"}"));
        } finally {
            server.stop();
        }

        // With the property gone, the init parameter from the override descriptor is the source
        // left, so b.dat is expected.
        System.clearProperty("junami.fs_dir_store_root");
        server = WebifyServletTest.start(override.getPath());
        try {
            assertTrue(WebifyServletTest.get(server, "/junami/?output=json").text().contains("\"name\":\"b.dat\""));
        } finally {
            server.stop();
        }
    }
}
