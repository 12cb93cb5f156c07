// Stand-in for the patch tool's environment settings: read from system properties that the launcher
// or a test sets, with the platform's usual paths as defaults.
package oracle.opatch;

import java.io.FileInputStream;
import java.util.Properties;

public class OPatchEnv {
    public static String getOracleHome() {
        return System.getProperty("OPatch.ORACLE_HOME", System.getenv("ORACLE_HOME"));
    }

    public static Properties getOPatchProperties() {
        Properties p = new Properties();
        p.setProperty("OPatch.PATH", System.getProperty("OPatch.PATH", System.getenv("PATH")));
        return p;
    }

    public static String getUserSpecifiedInvPtrLoc() {
        return System.getProperty("OPatch.INVPTR_LOC", "");
    }

    /** The given pointer file, else the one of the home the tool runs from. */
    public static String getInvPtrLoc() {
        String ptr = getUserSpecifiedInvPtrLoc();
        return ptr.equals("") ? getOracleHome() + "/oraInst.loc" : ptr;
    }

    public static String getCentralInvLoc(String invPtrLoc) {
        return load(invPtrLoc).getProperty("inventory_loc", "n/a");
    }

    public static String getOLRLocation() {
        return System.getProperty("OPatch.OLR_LOC", isWindows() ? "n/a" : "/etc/oracle/olr.loc");
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    public static boolean isSrvmUtil() {
        return Boolean.getBoolean("OPatch.SRVM_UTIL");
    }

    public static String getCallerName() {
        return System.getProperty("OPatch.CALLER_NAME", "opatchauto");
    }

    public static String getCallerVersion() {
        return System.getProperty("OPatch.CALLER_VERSION", "");
    }

    public static String getUtilOption() {
        return System.getProperty("OPatch.UTIL_OPTION", "");
    }

    /** Reads a key=value file; an unreadable one gives no keys. */
    public static Properties load(String file) {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (Exception e) {
            // unreadable: empty
        }
        return p;
    }
}
