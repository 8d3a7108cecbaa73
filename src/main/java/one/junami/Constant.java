/*
 * Holds the application name and version, and for each setting the key it is looked up under with
 * its fallback value; a null default means the setting stays unset.
 */
package one.junami;

public class Constant {

    public static final String APP_NAME = "junami";
    public static final String APP_VERSION = "0.7.0p1r1";


    public static final String MARKER = "@#$%";

    public static final String PATH_PREFIX = "path_prefix";
    public static final String PATH_PREFIX_DEFAULT = null;

    public static final String FS_DIR_STORE_ROOT = "fs_dir_store_root";
    public static final String FS_DIR_STORE_ROOT_DEFAULT = "/var/www/html";

    public static final String WEBIFIABLE_PATTERN_LIST_PATH = "webifiable_pattern_list_path";
    public static final String WEBIFIABLE_PATTERN_LIST_PATH_DEFAULT = "webifiable_pattern_list.txt";


}
