// Stand-in for the treevotee framework, written from what junami calls.
package the.treevotee.output;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.simple.JSONValue;

public class Json extends Writer {

    public Output write(Map map) throws WriterException {
        return new Output(JSONValue.toJSONString(map).getBytes(StandardCharsets.UTF_8), "application/json");
    }
}
