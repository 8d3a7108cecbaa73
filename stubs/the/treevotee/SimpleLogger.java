// Stand-in for the treevotee framework, written from what junami calls.
package the.treevotee;

public class SimpleLogger {

    private final String name;

    private SimpleLogger(String name) {
        this.name = name;
    }

    public static SimpleLogger getLogger(Class clazz) {
        return new SimpleLogger(clazz.getName());
    }

    private void log(String level, String message) {
        System.err.println(level + " " + name + ": " + message);
    }

    public void debug(String message) {
        log("DEBUG", message);
    }

    public void fine(String message) {
        log("FINE", message);
    }

    public void info(String message) {
        log("INFO", message);
    }

    public void warn(String message) {
        log("WARN", message);
    }

    public void error(String message) {
        log("ERROR", message);
    }
}
