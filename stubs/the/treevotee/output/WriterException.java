// Stand-in for the treevotee framework, written from what junami calls.
package the.treevotee.output;

public class WriterException extends Exception {

    public WriterException(String message) {
        super(message);
    }

    public WriterException(Throwable cause) {
        super(cause);
    }
}
