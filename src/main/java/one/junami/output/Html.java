/*
 * Renders a directory listing as an HTML page laid out like a web server's index page. write reads
 * the w10n description, the "nodes" list and the "leaves" list from the map; each item becomes an
 * Entry and then one table row, directories first, then files. Items flagged webifiable get a w10n
 * class and an extra link asking for the html view of that item. With opter enabled, a script
 * loaded from the classpath is inlined and clicks on such items call opter.show instead of
 * navigating.
 */
package one.junami.output;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import the.treevotee.W10n;
import the.treevotee.output.Output;
import the.treevotee.output.Writer;
import the.treevotee.output.WriterException;

public class Html extends Writer {

    private String mimeType = "text/html";

    private String w10nSymbol = "<img border='0' src='/icons/folder.gif'/>";
    private String iconGeneric = "/icons/generic.gif";
    private String iconDir = "/icons/dir.gif";

    /**
     * enableOpter chooses whether the inline script and onclick handlers are written;
     * webifiableOpenExpanded adds "&traverse" to each webifiable link.
     */
    private boolean enableOpter = true;
    private boolean webifiableOpenExpanded = false; // traverse

    public Html() {
    }

    /**
     * Flattens one item map: "name" plus an "attributes" list of name/value maps, of which only
     * mtime, size and webifiable are read and the rest ignored.
     */
    private class Entry {
        public String name = null;
        public String mtime = null;
        public long size = -1;
        public boolean isDir = false;
        public boolean isWebifiable = false;
        
        /**
         * isNode comes from which list the map was in, not from the map itself; size stays -1 and
         * mtime null when those attributes are absent.
         */
        public Entry(Map map, boolean isNode) throws WriterException {
            name = (String) map.get("name");
            ArrayList attrList = (ArrayList) map.get("attributes");
            if (attrList == null) {
                throw new WriterException("Internal inconsistency.");
            }
            for (int i = 0; i < attrList.size(); i++) {
                Map m = (Map) attrList.get(i);
                // This local name shadows the field, which is why the entry name is read before
                // the loop.
                String name = (String) m.get("name");
                Object value = m.get("value");
                if (name.equals("mtime")) {
                    mtime = (String) value;
                } else if (name.equals("size")) {
                    size = (Long) value;
                } else if (name.equals("webifiable")) {
                    isWebifiable = (Boolean) value;
                }
            }
            isDir = isNode;
        }
    }

    // escapes text for use in html content and attribute values
    private static String escape_html(String s) {
        if (s == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped twice.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Reads a classpath resource whole; a name without a leading slash is resolved against this
     * class's package, so "html/script.js" is looked up as one/junami/output/html/script.js. A
     * missing resource or a read error becomes a WriterException.
     */
    private String get_resource(String name) throws WriterException {
        InputStream is = null;
        byte[] buf = null;

        try {
            is = getClass().getResourceAsStream(name);
            if (is == null) {
                throw new WriterException("Failed to load " + name);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = is.read(chunk)) != -1; ) {
                bos.write(chunk, 0, n);
            }
            buf = bos.toByteArray();
        } catch (IOException ioe) {
            throw new WriterException(ioe);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // ignore.
                }
            }
        }
        if (buf == null) {
            return null;
        }
        // Bytes are decoded with the platform default charset.
        return new String(buf);
    }

    /**
     * Builds one table row; count makes the anchor id unique across the page. Example: uri
     * "/data/" and directory "b" give path "/data/b/", label "b/", size "-" and the folder icon; a
     * 10-byte file "x.h5" keeps path "/data/x.h5" and size "10".
     */
    private String get_html_for_1_entry(Entry entry, String uri, int count) {
        String html = "";
        String iconUrl = iconGeneric;

        String name = entry.name;
        String mtime = entry.mtime;
        String path = uri + entry.name;
        String webifiable = "&nbsp;";
        String microformat = "";
        String size;
        if (entry.isDir) {
            size = "-";
            iconUrl = iconDir;
            path = path + "/";
            name = name + "/";
        } else {
            size = "" + entry.size;
        }
        if (entry.isWebifiable) {
            microformat="class=\"w10n\"";
            String tmpPath = path;
            // A directory's trailing slash is dropped so its link is "/data/b/?output=html" rather
            // than one with a doubled slash.
            if (path.endsWith("/")) {
                tmpPath = path.substring(0, path.length() - 1);
            }
            if (webifiableOpenExpanded) {
                webifiable = "<a style=\"text-decoration: none;\" href=\"" + escape_html(tmpPath) + "/?output=html&traverse\">" + w10nSymbol + "</a>";
            } else {
                webifiable = "<a style=\"text-decoration: none;\" href=\"" + escape_html(tmpPath) + "/?output=html\">" + w10nSymbol + "</a>";
            }
        }
        String id = "item" + count;
        // An empty microformat means the item is not webifiable, so a plain link is written;
        // webifiable items are wrapped in a span carrying the w10n class.
        if (microformat.equals("")) {
            html = html + "<tr>"
                + "<td valign=\"top\"><img src=\"" + iconUrl + "\" alt=\"[   ]\"></td>"
                + "<td><a " + microformat + " id=\"" + id + "\" href=\"" + escape_html(path) + "\">" + escape_html(name) + "</a></td>"
                + "<td align=\"right\">" + mtime + "</td>"
                + "<td align=\"right\">" + size + "</td>"
                + "<td>&nbsp;</td>"
                + "<td align=\"center\">" + webifiable + "</td>"
                + "</tr>";

        } else if (enableOpter) {
            // Returning false from onclick stops the browser from following the href, so
            // opter.show handles the click instead.
            html = html + "<tr>"
                    + "<td valign=\"top\"><img src=\"" + iconUrl + "\" alt=\"[   ]\"></td>"
                    + "<td><span " + microformat + "><a id=\"" + id + "\" href=\"" + escape_html(path) + "\" onclick=\"opter.show('" + id + "'); return false;\">" + escape_html(name) + "</a></span></td>"
                    + "<td align=\"right\">" + mtime + "</td>"
                    + "<td align=\"right\">" + size + "</td>"
                    + "<td>&nbsp;</td>"
                    + "<td align=\"center\">" + webifiable + "</td>"
                    + "</tr>";
        } else {
            html = html + "<tr>"
                + "<td valign=\"top\"><img src=\"" + iconUrl + "\" alt=\"[   ]\"></td>"
                + "<td><span " + microformat + "><a id=\"" + id + "\" href=\"" + escape_html(path) + "\">" + escape_html(name) + "</a></span></td>"
                + "<td align=\"right\">" + mtime + "</td>"
                + "<td align=\"right\">" + size + "</td>"
                + "<td>&nbsp;</td>"
                + "<td align=\"center\">" + webifiable + "</td>"
                + "</tr>";
        }
        return html;
    }

    public Output write(Map map) throws WriterException {

        ArrayList al = (ArrayList) map.get("w10n");
        if (al == null) {
            throw new WriterException("Internal inconsistency.");
        }
        W10n w10n = new W10n();
        w10n.fromArrayList(al);
        // Entry names are appended to this base with no separator added, so "/data/" and "b" give
        // "/data/b".
        String uri = w10n.path + w10n.identifier;

        String jsText = get_resource("html/script.js");

        String html = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n";
        if (enableOpter) {
            html = html + "<html><head><title>Index of " + escape_html(uri) + "</title><script type=\"text/javascript\">" + jsText + "</script></head><body>";
        } else {
            html = html + "<html><head><title>Index of " + escape_html(uri) + "</title></head><body>";
        }
        html = html + "<h1>Index of " + escape_html(uri) + "</h1>";
        html = html + "<table border='0'>";

        html = html + "<tr><th><img src=\"/icons/blank.gif\" alt=\"[ICO]\"></th><th>Name</th><th>Last modified</th><th>Size</th><th>Description</th><th>Webifiable</th></tr>"
            + "<tr><th colspan=\"6\"><hr></th></tr>";
        html = html + "<tr>"
            + "<td valign=\"top\"><img src=\"/icons/back.gif\" alt=\"[DIR]\"></td>"
            + "<td><a href=\"..\">Parent Directory</a></td>"
            + "<td>&nbsp;</td>"
            + "<td align=\"right\">  - </td>"
            + "<td>&nbsp;</td><td>&nbsp;</td>"
            + "</tr>";

        // count runs on from the nodes into the leaves, so ids go item0, item1 and so on over both
        // lists; a missing list is treated as empty.
        int count = 0;
        List nodeList = (List) map.get("nodes");
        if (nodeList == null) {
            nodeList = new ArrayList();
        }
        boolean isNode = true;
        for (int i = 0; i < nodeList.size(); i++) {
            Entry entry = new Entry((Map) nodeList.get(i), isNode);
            html = html + get_html_for_1_entry(entry, uri, count);
            count++;
        }
        List leafList = (List) map.get("leaves");
        if (leafList == null) {
            leafList = new ArrayList();
        }
        isNode = false;
        for (int i = 0; i < leafList.size(); i++) {
            Entry entry = new Entry((Map) leafList.get(i), isNode);
            html = html + get_html_for_1_entry(entry, uri, count);
            count++;
        }
        html = html + "<tr><th colspan=\"6\"><hr></th></tr>";
        html = html + "</table>";
        html = html + "<em>application:" + w10n.application + ", spec:" + w10n.spec + "</em>";
        html = html + "</body></html>";
        // The page is encoded with the platform default charset and returned as text/html.
        return new Output(html.getBytes(), mimeType);
    }

}
