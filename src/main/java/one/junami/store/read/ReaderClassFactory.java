/*
 * Extends the inherited reader lookup by one type: "fs.dir" loads FSDir through the inherited
 * classLoader, and any other type is passed to the superclass. A class that cannot be found yields
 * null rather than an exception.
 */
package one.junami.store.read;

public class ReaderClassFactory extends the.treevotee.store.read.ReaderClassFactory {

	@Override
	public Class getReaderClass(String w10nType) {
		Class clazz = null;
		try {
			if (w10nType.equals("fs.dir")) {
				clazz = classLoader.loadClass("one.junami.store.read.FSDir");
			} else {
				clazz = super.getReaderClass(w10nType);
			}
		} catch (ClassNotFoundException cnfe) {
		}
		return clazz;
	}

	public static void main(String[] args) {
		if (args.length < 1) {
			System.err.println("Usage: ReaderClassFactory w10nType");
			System.exit(1);
		}
		ReaderClassFactory factory = new ReaderClassFactory();
		String w10nType = args[0];
		System.out.println("ReaderClass is " + factory.getReaderClass(w10nType));
	}

}
