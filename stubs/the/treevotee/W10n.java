// Stand-in for the treevotee framework, written from what junami calls.
package the.treevotee;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The w10n description of a response, carried as a list of name/value maps.
 */
public class W10n {

    public String application = "treevotee";
    public String spec = "w10n";
    public String path = null;
    public String identifier = null;

    public ArrayList toArrayList() {
        ArrayList<Map> list = new ArrayList<Map>();
        String[][] pairs = {{"application", application}, {"spec", spec}, {"path", path}, {"identifier", identifier}};
        for (String[] pair : pairs) {
            Map<String,Object> map = new LinkedHashMap<String, Object>();
            map.put("name", pair[0]);
            map.put("value", pair[1]);
            list.add(map);
        }
        return list;
    }

    public void fromArrayList(ArrayList list) {
        for (Object o : list) {
            Map map = (Map) o;
            String name = (String) map.get("name");
            String value = (String) map.get("value");
            if (name.equals("application")) {
                application = value;
            } else if (name.equals("spec")) {
                spec = value;
            } else if (name.equals("path")) {
                path = value;
            } else if (name.equals("identifier")) {
                identifier = value;
            }
        }
    }
}
