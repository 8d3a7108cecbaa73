// Stand-in for the treevotee framework, written from what junami calls.
package the.treevotee.store.read;

public class ReaderException extends Exception {

    public ReaderException(String message) {
        super(message);
    }

    public ReaderException(Throwable cause) {
        super(cause);
    }
}
