/*
 * Sets up a servlet that serves a file system directory tree through the w10n machinery of its
 * parent class. At init it installs this package's reader and writer class factories and a W10n
 * carrying this app's name and version, then resolves the context path, path prefix, store root
 * and pattern list path. Each setting comes from a system property, else an init parameter, else a
 * built-in default. Per request, getOutput joins the prefix to the request path and passes the
 * store root, tagged with the marker, to the parent's getOutput.
 */
package one.junami;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import one.junami.output.WriterClassFactory;
import one.junami.store.read.ReaderClassFactory;

import the.treevotee.SimpleLogger;
import the.treevotee.W10n;
import the.treevotee.output.Output;

public class WebifyServlet extends the.treevotee.WebifyServlet {

    private final SimpleLogger logger = SimpleLogger.getLogger(WebifyServlet.class);

    private String PATH_PREFIX = Constant.PATH_PREFIX;
    private String PATH_PREFIX_DEFAULT = Constant.PATH_PREFIX_DEFAULT;

    private String FSDS_ROOT = Constant.FS_DIR_STORE_ROOT;
    private String FSDS_ROOT_DEFAULT = Constant.FS_DIR_STORE_ROOT_DEFAULT;

    private String WPL_PATH = Constant.WEBIFIABLE_PATTERN_LIST_PATH;
    private String WPL_PATH_DEFAULT = Constant.WEBIFIABLE_PATTERN_LIST_PATH_DEFAULT;

    private String contextPath = null;
    private String webappsDirPath = null;
    private String pathPrefix = null;
    private String fsDirStoreRoot = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        Runtime rt = Runtime.getRuntime();
        logger.info("init");
        logger.info("Runtime: " + rt.maxMemory() + " " + rt.freeMemory() + " " + rt.totalMemory());

        W10n w10n = new W10n();
        // Appends "/junami-0.7.0p1r1" to whatever application string a fresh W10n starts with, so
        // the string names this app and its version as well.
        w10n.application = w10n.application + "/" + Constant.APP_NAME + "-" + Constant.APP_VERSION;
        storeReaderClassFactory = new ReaderClassFactory();
        outputWriterClassFactory = new WriterClassFactory();
        this.w10n = w10n;

        int majorVersion = getServletContext().getMajorVersion();
        int minorVersion = getServletContext().getMinorVersion();
        logger.info("servlet api is " + majorVersion + "." + minorVersion);

        // getContextPath() is only available from servlet api 2.5 on
        if (majorVersion < 2 ||
                (majorVersion == 2 &&
                 minorVersion < 5)) {
                    logger.warn("a hack is used to figure out contextPath");
                    // For example a real path of "/srv/tomcat/webapps/junami" yields "/junami",
                    // the last segment with its leading slash; a path with no slash at all stops
                    // init.
                    String x = getServletContext().getRealPath("");
                    int idx = x.lastIndexOf("/");
                    if (idx == -1) {
                        throw new ServletException("Internal inconsistency: strange context real path" + x);
                    }
                    contextPath = x.substring(idx);
        }

        // Still null here means the servlet api is 2.5 or later, so the container's own context
        // path is used.
        if (contextPath == null) {
            contextPath = getServletContext().getContextPath();
        }
        logger.debug("contextPath: " + contextPath);

        String contextRealPath = getServletContext().getRealPath("");
        logger.debug("contextRealPath: " + contextRealPath);

        pathPrefix = get_config_parameter(PATH_PREFIX, PATH_PREFIX_DEFAULT);
        logger.debug("pathPrefix: " + pathPrefix);

        fsDirStoreRoot = get_config_parameter(FSDS_ROOT, FSDS_ROOT_DEFAULT);
        logger.debug("fsDirStoreRoot: " + fsDirStoreRoot);

        // A relative pattern list path is resolved against the webapp's WEB-INF directory, so the
        // default becomes "<real path>/WEB-INF/webifiable_pattern_list.txt"; the result is passed
        // on under its key in storeReaderConfig.
        String wplPath = get_config_parameter(WPL_PATH, WPL_PATH_DEFAULT, contextRealPath + "/WEB-INF");
        storeReaderConfig.put(WPL_PATH, wplPath);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
        logger.info("destroy");
        super.destroy();
    }

    private String get_config_parameter(String name, String defaultValue) {
        return get_config_parameter(name, defaultValue, null);
    }

    /**
     * Returns the first non-blank value among the system property "junami.<name>", the init
     * parameter <name> and defaultValue; values are trimmed, and a blank value counts as absent so
     * the next source is tried. The default may itself be null, as for the path prefix.
     */
    private String get_config_parameter(String name, String defaultValue, String currentWorkingDirectory) {
        String x = System.getProperty(Constant.APP_NAME + "." + name);
        if (x != null && (x = x.trim()).equals("")) {
            x = null;
        } else if (x != null) {
            logger.fine("use " + name + "=" + x
                         + " from system property " + Constant.APP_NAME + "." + name);
        }

        if (x == null) {
            x = getServletConfig().getInitParameter(name);
        }

        if (x != null && (x = x.trim()).equals("")) {
            x = null;
        } else if (x != null) {
            logger.fine("use " + name + "=" + x + " from init param " + name + " in web.xml");
        }

        if (x == null) {
            x = defaultValue;
            logger.fine("use " + name + "=" + x + " from default");
        }

        // X may be relative path, thus, needs special care
        if (x != null && currentWorkingDirectory != null) {
            if (x.startsWith("/")) { // may be not so universal
                return x;
            }
            x = currentWorkingDirectory + "/" + x;
            logger.fine("use " + name + "=" + x + " by prefixing current working directory " + currentWorkingDirectory);
        }
        return x;
    }

    protected Output getOutput(HttpServletRequest request) throws ServletException {

        String[] tpi = getTypePathIdentifier(request);
        String type = tpi[0];
        String path = tpi[1];
        String id7rString = tpi[2];
        // A configured path prefix overrides the context path; with none set, the context path
        // found in init is used.
        String pathPrefix = this.pathPrefix != null ? this.pathPrefix : contextPath;
        // The store root goes on with the marker string appended, so "/var/www/html" becomes
        // "/var/www/html@#$%".
        String dirPath = fsDirStoreRoot + Constant.MARKER;

        // The request path handed on is prefixed with the configured path prefix, else with the
        // servlet context path, for example "/junami" + "/a/b".
        return getOutput(request, type, pathPrefix + path, id7rString, dirPath);
    }
}
