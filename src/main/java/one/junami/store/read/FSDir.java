/*
 * Serves a local directory tree as a reader: getMeta describes one directory as a map of its
 * attributes plus "nodes" (subdirectories) and "leaves" (files), and getData returns one file's
 * raw bytes under "data". Both resolve the requested name against the part of the configured path
 * before Constant.MARKER, and both reject any file whose normalized absolute path lies outside
 * that base. File entries carry mtime and size attributes. They also get a "webifiable" flag when
 * their name fully matches one of the regexes read from the file named by the
 * webifiable_pattern_list_path config key. Those patterns sit in a static array that the first
 * constructor call fills and every later instance shares.
 */
package one.junami.store.read;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.simple.JSONValue;

import one.junami.Constant;

import the.treevotee.SimpleLogger;
import the.treevotee.store.read.Reader;
import the.treevotee.store.read.ReaderException;

public class FSDir extends Reader {

	private final SimpleLogger logger = SimpleLogger.getLogger(FSDir.class);

	/**
	 * Formats mtime values as yyyy-MM-dd'T'HH:mm:ss followed by a numeric zone offset such as
	 * +0100.
	 */
	private final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	private static String SYS_PROPERTY_PATTERN_WEBIFIABLE = "treevotee.store.read.";
	private static final String PATTERN_TYPE_WEBIFIABLE= "webifiable";
	private static final String PATTERN_TYPE_SERVICIFIABLE= "servicifiable";
	private static String WPL_PATH = "webifiable_pattern_list_path";
	/**
	 * Null means the patterns are not loaded yet. Once set, it is never reloaded, even when it was
	 * set to an empty array because the config was missing or reading failed.
	 */
	private static Pattern[] webifiablePatterns = null;

	public FSDir(String sid, String path, Map config) {
		super(sid, path, config);
		// Only the first construction loads patterns, so later instances reuse the static array
		// even when their config names another pattern file.
		if (webifiablePatterns != null) return;
		synchronized (this) {
			String wplPath = config == null ? null : (String)config.get(WPL_PATH);
			logger.debug("try to initialize webifiablePatterns using " + wplPath);
			try {
				if (wplPath == null) {
					webifiablePatterns = new Pattern[0];
					logger.info("webifiablePatterns initialized to [], because " + WPL_PATH + " is not set.");
				} else {
					webifiablePatterns = get_webifiable_patterns(wplPath);
					logger.info("webifiablePatterns initialized with " + webifiablePatterns.length + " patterns using " + wplPath);
				}
			} catch (ReaderException re) {
				webifiablePatterns = new Pattern[0];
				logger.error("webifiablePatterns set to [] due to failure: " + re);
			}
		}
	}

	/**
	 * Reads one regex per line. Empty lines and lines beginning with '#' or a space are skipped,
	 * and every other line is compiled whole. An invalid line therefore throws
	 * PatternSyntaxException out of this method and out of the constructor, while I/O failures are
	 * wrapped in ReaderException.
	 */
	private Pattern[] get_webifiable_patterns(String path) throws ReaderException {
		Pattern[] patterns = null;
		BufferedReader in = null;
		try {
			List<Pattern> patternList = new ArrayList<>();
			in = new BufferedReader(new FileReader(path));
			String line;
			while ((line =in.readLine()) != null) {
				if (line.length() == 0) continue;
				// skip comments and lines starting with blanks
				switch (line.charAt(0)) {
					case '#':
					case '\n':
					case ' ':
						continue;
				}
				patternList.add(Pattern.compile(line));
			}
			patterns = patternList.toArray(new Pattern[patternList.size()]);
		} catch (FileNotFoundException fnfe) {
			throw new ReaderException(fnfe);
		} catch (IOException ioe) {
			throw new ReaderException(ioe);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return patterns;
	}

	@Override
	public void dispose() {
		sid = null;
		path = null;
		input = null;
	}

	/**
	 * Normalizing both paths collapses ".." segments before the prefix test: with base /data and
	 * name ../etc the file becomes /etc, which does not start with /data, so the result is false.
	 * Path.startsWith compares whole name elements, so /database does not count as inside /data. A
	 * string the platform cannot turn into a Path also gives false.
	 */
	private boolean is_within(String base, File file) {
		try {
			Path root = new File(base, ".").toPath().toAbsolutePath().normalize();
			return file.toPath().toAbsolutePath().normalize().startsWith(root);
		} catch (InvalidPathException ipe) {
			return false;
		}
	}

	/**
	 * LinkedHashMap keeps "name" ahead of "value" when the entry is serialized.
	 */
	private Map<String,Object> get_attribute(String name, Object value) {
		Map<String,Object> map = new LinkedHashMap<String, Object>();
		map.put("name", name);
		map.put("value", value);
		return map;
	}

	private Map<String,Object> get_file_meta(File file) {
		Map<String,Object> map = new LinkedHashMap<String, Object>();
		List<Map> attrList = new ArrayList<Map>();
		attrList.add(get_attribute("mtime", formatter.format(new Date(file.lastModified()))));
		attrList.add(get_attribute("size", file.length()));
		// matches() needs the whole file name to match: with the pattern .*[.]html, index.html is
		// flagged but index.html.bak is not. The flag is added at most once however many patterns
		// match.
		for (int i = 0; i < webifiablePatterns.length; i++) {
			if (webifiablePatterns[i].matcher(file.getName()).matches()) {
				attrList.add(get_attribute("webifiable", true));
				break;
			}
		}
		map.put("attributes", attrList);
		map.put("name", file.getName());
		return map;
	}

	private Map<String,Object> get_dir_meta(File file) {
		Map<String,Object> map = new LinkedHashMap<String, Object>();
		List<Map> attrList = new ArrayList<Map>();
		attrList.add(get_attribute("mtime", formatter.format(new Date(file.lastModified()))));
		map.put("attributes", attrList);
		map.put("name", file.getName());
		return map;
	}

	@Override
	public Map<String,Object> getMeta(String name) throws ReaderException {
		// input must be set before this call, otherwise getMeta fails with ReaderException.
		if (input == null) {
			logger.error("Internal inconsistency: input is null" );
			throw new ReaderException("Internal inconsistency");
		}
		String[] patterns = input.get("webifiablePattern");
		if (patterns == null) {
			patterns = new String[0];
		}
		for (int i = 0; i < patterns.length; i++) {
			logger.debug("pattern " + i + ":" + patterns[i]);
		}
		// The base directory is everything before the first Constant.MARKER in path. main builds
		// path as the directory argument plus MARKER, so there the base is exactly that argument.
		int idx = path.indexOf(Constant.MARKER);
		if (idx == -1) {
			throw new ReaderException("Internal inconsistency.");
		}
		String path = this.path.substring(0, idx);
		logger.debug("this.path " + this.path);
		logger.debug("idx " + idx);
		logger.debug("path " + path);
		File file = new File(path, name);
		// A name that resolves outside the base gets the same message as a missing node.
		if (!is_within(path, file)) {
			logger.error("Outside of base: " + file.getPath());
			throw new ReaderException("Node non-existent: " + name);
		}
		if (!file.exists()) {
			logger.error("Non-existent: " + file.getPath());
			throw new ReaderException("Node non-existent: " + name);
		}
		if (!file.isDirectory()) {
			logger.error("Not a directory: " + file.getPath());
			throw new ReaderException("Not a node: " + name);
		}
		Map<String,Object> map = get_dir_meta(file);
		List<Map> nodeList = new ArrayList<Map>();
		List<Map> leafList = new ArrayList<Map>();
		// listFiles returns null on an I/O error or a missing permission, and that case becomes an
		// exception.
		File[] fileList = file.listFiles();
		if (fileList == null) {
			throw new ReaderException("Node not listable: " + name);
		}
		for (int i = 0; i < fileList.length; i++) {
			File f = fileList[i];
			// Dot-named entries are skipped, as are entries that are neither a directory nor a
			// regular file. Entry order follows listFiles, which does not guarantee any order.
			if (f.getName().startsWith(".")) {
				logger.debug("entry ignored: " + f.getName());
				continue;
			}
			if (f.isDirectory()) {
				nodeList.add(get_dir_meta(f));
			}
			else if (f.isFile()) {
				leafList.add(get_file_meta(f));
			} else {
				logger.debug("entry ignored: " + f.getName());
				continue;
			}
		}
		map.put("leaves", leafList);
		map.put("nodes", nodeList);
		return map;
	}

	@Override
	public Map getData(String name, String indexer) throws ReaderException {
		int idx = path.indexOf(Constant.MARKER);
		if (idx == -1) {
			throw new ReaderException("Internal inconsistency.");
		}
		// Unlike getMeta, the first character of name is dropped before the name is resolved
		// against this base, so an empty name throws StringIndexOutOfBoundsException.
		String path = this.path.substring(0, idx);
		logger.debug("this.path " + this.path);
		logger.debug("idx " + idx);
		logger.debug("path " + path);
		// drop leading /
		File file = new File(path, name.substring(1));
		logger.debug("file: " + file);
		if (!is_within(path, file)) {
			logger.error("Outside of base: " + file.getPath());
			throw new ReaderException("Node non-existent: " + name);
		}
		if (!file.exists()) {
			logger.error("Non-existent: " + file.getPath());
			throw new ReaderException("Node non-existent: " + name);
		}
		if (!file.isFile()) {
			logger.error("Not a file: " + file.getPath());
			throw new ReaderException("Data is undefined for non-leaf " + name);
		}
		// The buffer is sized from file.length() cast to int. readFully must fill the whole
		// buffer, so a file that shrinks before it is read raises EOFException, which is wrapped
		// as ReaderException.
		byte[] data = new byte[(int)file.length()];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			new DataInputStream(fis).readFully(data);
		} catch (IOException ioe) {
			throw new ReaderException(ioe);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
		Map<String,Object> map = new LinkedHashMap<String, Object>();
		map.put("data", data);
		return map;
	}

	/**
	 * Prints the JSON form of reader.get(identifier) for a directory given without the marker. No
	 * config is passed, so no file receives the webifiable flag.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("Usage: FSDir sid path identifier");
			System.exit(1);
		}
		String sid = args[0];
		String path = args[1] + Constant.MARKER;
		String identifier = args[2];
		FSDir reader = new FSDir(sid, path, null);
		Map obj = reader.get(identifier);
		System.out.print(JSONValue.toJSONString(obj));
	}

}
