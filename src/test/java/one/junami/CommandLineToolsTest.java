/*
 * Tests the command-line entry points of FSDir, ReaderClassFactory and WriterClassFactory by
 * calling each main and checking what it prints. The stdout helper sends System.out to an
 * in-memory UTF-8 buffer for one run and returns the printed text. FSDir's output is parsed as
 * JSON and checked for its nodes and leaves, and a path that climbs above the base directory must
 * end in a ReaderException.
 */
package one.junami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.junit.Test;

import one.junami.output.WriterClassFactory;
import one.junami.store.read.FSDir;
import one.junami.store.read.ReaderClassFactory;
import the.treevotee.store.read.ReaderException;

public class CommandLineToolsTest {

    /**
     * Runnable cannot throw checked exceptions, so this lets a lambda that calls a main declaring
     * exceptions be passed to stdout.
     */
    private interface Tool {
        void run() throws Exception;
    }

    private static String stdout(Tool tool) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            tool.run();
        } finally {
            // System.out is restored in finally, so a tool that throws does not leave later output
            // going into the buffer.
            System.setOut(out);
        }
        // trim drops the line end that println adds, so a single printed line can be compared with
        // assertEquals.
        return buf.toString("UTF-8").trim();
    }

    @Test
    public void fsDirPrintsListingAndRefusesToClimbOut() throws Exception {
        // The directory holds one subdirectory, a 5-byte file and a dot file, and the listing
        // should show only the first two.
        final File dir = Files.createTempDirectory("junami").toFile();
        new File(dir, "sub").mkdir();
        Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes("UTF-8"));
        Files.write(new File(dir, ".hidden").toPath(), "x".getBytes("UTF-8"));

        Map listing = (Map) JSONValue.parse(stdout(() -> FSDir.main(new String[] {"s", dir.getPath(), "/"})));
        List nodes = (List) listing.get("nodes");
        List leaves = (List) listing.get("leaves");
        // Two files were written, but the dot file is left out, so there is one leaf and one node.
        assertEquals(1, nodes.size());
        assertEquals("sub", ((Map) nodes.get(0)).get("name"));
        assertEquals(1, leaves.size());
        Map leaf = (Map) leaves.get(0);
        assertEquals("a.txt", leaf.get("name"));
        String attributes = JSONValue.toJSONString(leaf.get("attributes"));
        // Size 5 is the byte length of "hello". Only the presence of mtime is checked, because its
        // value depends on when the file was written.
        assertTrue(attributes, attributes.contains("\"mtime\"") && attributes.contains("{\"name\":\"size\",\"value\":5}"));

        try {
            // "/../" points above the base, and the expected result is a "Node non-existent" error
            // rather than a listing of the parent.
            FSDir.main(new String[] {"s", dir.getPath(), "/../"});
            fail("climbed out of the base");
        } catch (ReaderException re) {
            assertTrue(re.getMessage(), re.getMessage().startsWith("Node non-existent"));
        }
    }

    @Test
    public void readerClassFactoryKnowsFsDirOnly() throws Exception {
        assertEquals("ReaderClass is class one.junami.store.read.FSDir",
                stdout(() -> ReaderClassFactory.main(new String[] {"fs.dir"})));
        // Any type other than "fs.dir" maps to no reader class.
        assertEquals("ReaderClass is null", stdout(() -> ReaderClassFactory.main(new String[] {"other"})));
    }

    @Test
    public void writerClassFactoryPicksWriterByIdentifierTypeAndFormat() throws Exception {
        // The arguments are the w10n type, the identifier type and the output format. With the
        // format "null", fs.dir meta goes to Html and fs.dir data goes to Raw. The format "json"
        // switches meta output to Json.
        assertEquals("WriterClass is class one.junami.output.Html",
                stdout(() -> WriterClassFactory.main(new String[] {"fs.dir", "meta", "null"})));
        assertEquals("WriterClass is class one.junami.output.Raw",
                stdout(() -> WriterClassFactory.main(new String[] {"fs.dir", "data", "null"})));
        assertEquals("WriterClass is class the.treevotee.output.Json",
                stdout(() -> WriterClassFactory.main(new String[] {"fs.dir", "meta", "json"})));
        // another type gets json as its meta default and no data writer
        assertEquals("WriterClass is class the.treevotee.output.Json",
                stdout(() -> WriterClassFactory.main(new String[] {"other", "meta", "null"})));
        assertEquals("WriterClass is null", stdout(() -> WriterClassFactory.main(new String[] {"other", "data", "null"})));
    }
}
