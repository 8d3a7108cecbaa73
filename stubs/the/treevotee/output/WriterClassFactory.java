// Stand-in for the treevotee framework, written from what junami calls.
package the.treevotee.output;

/**
 * Finds the writer class for a w10n type, identifier type ("meta" or "data") and output format.
 * The base knows only its Json writer for meta output; every other case gives null.
 */
public class WriterClassFactory {

    protected ClassLoader classLoader = WriterClassFactory.class.getClassLoader();

    public Class getWriterClass(String w10nType, String identifierType, String outputFormat) {
        if (identifierType.equals("meta")) {
            return getWriterClass4meta(w10nType, outputFormat);
        }
        if (identifierType.equals("data")) {
            return getWriterClass4data(w10nType, outputFormat);
        }
        return null;
    }

    public Class getWriterClass4meta(String w10nType, String outputFormat) {
        if ("json".equals(outputFormat)) {
            return Json.class;
        }
        return null;
    }

    public Class getWriterClass4data(String w10nType, String outputFormat) {
        return null;
    }
}
