package one.junami.output;

/**
 * Supplies its own writers only for the "fs.dir" type. Every other case is answered by the parent
 * factory.
 */
public class WriterClassFactory extends the.treevotee.output.WriterClassFactory {

    private static final String W10N_TYPE = "fs.dir";

    public WriterClassFactory() {
    }

    /**
     * @return the output writer class for meta output, as found by the parent
     * factory unless this package provides one.
     */
    public Class getWriterClass4meta(String w10nType, String outputFormat) {

        // The format default is filled in before delegating, so the parent never receives a null
        // meta format: html for fs.dir, json otherwise.
        if (outputFormat == null && w10nType.equals(W10N_TYPE)) {
            outputFormat = "html";
        }
        if (outputFormat == null) {
            outputFormat = "json";
        }
        Class clazz = null;

        try {
            // fs.dir with a format other than html, such as json, still goes to the parent.
            if (w10nType.equals(W10N_TYPE) && outputFormat.equals("html")) {
                clazz = classLoader.loadClass("one.junami.output.Html");
            }
        } catch (ClassNotFoundException cnfe) {
            // ignore, but should never happen.
        }
        if (clazz == null) {
            return super.getWriterClass4meta(w10nType, outputFormat);
        }
        return clazz;
    }

    /**
     * @return the output writer class for data output, as found by the parent
     * factory unless this package provides one.
     */
    public Class getWriterClass4data(String w10nType, String outputFormat) {
        // Only fs.dir gets a default data format. Other types reach the parent with a null format.
        if (outputFormat == null && w10nType.equals(W10N_TYPE)) {
            outputFormat = "raw";
        }
        Class clazz = null;

        try {
            // Testing the type first keeps a null format from other types from being dereferenced.
            if (w10nType.equals(W10N_TYPE) && outputFormat.equals("raw")) {
                clazz = classLoader.loadClass("one.junami.output.Raw");
            }
        } catch (ClassNotFoundException cnfe) {
            // ignore, but should never happen.
        }

        if (clazz == null) {
            return super.getWriterClass4data(w10nType, outputFormat);
        }
        return clazz;
    }

    public static void main(String[] args) {
        if (args.length < 3) {
            System.err.println("Usage: WriterClassFactory w10nType identifierType outputFormat");
            System.exit(1);
        }
        one.junami.output.WriterClassFactory factory = new one.junami.output.WriterClassFactory();
        String w10nType = args[0];
        String identifierType = args[1];
        String outputFormat = args[2];

        // The literal "null" stands for an absent output format.
        if (outputFormat.equals("null")) {
            outputFormat = null;
        }
        System.out.println("WriterClass is " + factory.getWriterClass(w10nType, identifierType, outputFormat));
    }
}
