/*
 * Passes the bytes found under "data" in the map straight through as the response body, labelled
 * application/octet-stream.
 */
package one.junami.output;

import java.util.Map;

import the.treevotee.output.Output;
import the.treevotee.output.Writer;
import the.treevotee.output.WriterException;

public class Raw extends Writer {

    private String mimeType = "application/octet-stream";

    public Raw() {
    }

    /**
     * Outputs the content of the file as it is.
     */
    public Output write(Map map) throws WriterException {
        byte[] data = (byte[]) map.get("data");
        return new Output(data, mimeType);
    }
}
