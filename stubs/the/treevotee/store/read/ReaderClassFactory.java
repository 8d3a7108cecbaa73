// Stand-in for the treevotee framework, written from what junami calls.
package the.treevotee.store.read;

/**
 * Finds the store reader class for a w10n type. The base knows no type of its own.
 */
public class ReaderClassFactory {

    protected ClassLoader classLoader = ReaderClassFactory.class.getClassLoader();

    public Class getReaderClass(String w10nType) {
        return null;
    }
}
