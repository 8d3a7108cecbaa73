// Stand-in for the treevotee framework, written from what junami calls.
package the.treevotee.store.read;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads a store: an identifier ending in "/" asks for a node's meta, any other for a leaf's data.
 */
public abstract class Reader {

    protected String sid;
    protected String path;
    protected Map config;
    /** The request parameters. */
    protected Map<String,String[]> input = new HashMap<String, String[]>();

    public Reader(String sid, String path, Map config) {
        this.sid = sid;
        this.path = path;
        this.config = config;
    }

    public void setInput(Map<String,String[]> input) {
        this.input = input;
    }

    public abstract Map getMeta(String name) throws ReaderException;

    public abstract Map getData(String name, String indexer) throws ReaderException;

    public abstract void dispose();

    public Map get(String identifier) throws ReaderException {
        if (identifier.endsWith("/")) {
            return getMeta(identifier);
        }
        return getData(identifier, null);
    }
}
