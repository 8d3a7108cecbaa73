// Stand-in for the treevotee framework, written from what junami calls.
package the.treevotee.output;

import java.util.Map;

public abstract class Writer {

    public abstract Output write(Map map) throws WriterException;
}
