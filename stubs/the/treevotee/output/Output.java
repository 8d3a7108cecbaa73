// Stand-in for the treevotee framework, written from what junami calls.
package the.treevotee.output;

public class Output {

    public final byte[] data;
    public final String mimeType;

    public Output(byte[] data, String mimeType) {
        this.data = data;
        this.mimeType = mimeType;
    }
}
