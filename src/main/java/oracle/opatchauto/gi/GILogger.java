/*
 * Routes messages to the screen and to per-session log files whose paths sit in public static
 * fields. instantiateLogFiles names the files of a new session, and reinstantiateLogFiles reuses
 * those of a saved one. Every write passes through one synchronized method that opens each file
 * lazily and keeps it in a map keyed by path until closeLogFiles.
 */
package oracle.opatchauto.gi;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The session's log files under <grid home>/cfgtoollogs/opatchauto/. A file is opened, in append
 * mode, when it is first written; a write before the names are set goes to the screen only, or
 * nowhere.
 */
public class GILogger {
    public static String mainLog;
    public static String debugLog;
    public static String stepsLog;
    public static String configLog;
    public static String sysInstanceConfigXML;
    public static String giSessionInfoXML;

    private static final Map<String, PrintWriter> writers = new HashMap<String, PrintWriter>();

    private static String logDir(String home) {
        String dir = home + File.separator + "cfgtoollogs" + File.separator + "opatchauto";
        new File(dir).mkdirs();
        return dir + File.separator;
    }

    /**
     * Names the session's files after the patch and the time, e.g.
     * "opatchauto_20000001_2014-01-31_10-00-00.log".
     */
    public static void instantiateLogFiles(String gridHome, String patchLocn) {
        // Without a patch location the patch part is dropped, giving opatchauto_ followed by the
        // time; all files of one session share one stem.
        String name = logDir(gridHome) + "opatchauto"
            + (patchLocn == null ? "" : "_" + new File(patchLocn).getName()) + "_"
            + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        mainLog = name + ".log";
        debugLog = name + "_debug.log";
        configLog = name + "_config.log";
        stepsLog = name + "_steps.log";
        sysInstanceConfigXML = name + "_systemconfig.xml";
    }

    public static void instantiateStepsLogFiles(String gridHome, String patchLocn) {
        instantiateLogFiles(gridHome, patchLocn);
    }

    /** Goes on writing to the files that the session recorded. */
    public static void reinstantiateLogFiles(GIPatchingSessionInfo info) {
        // giSessionInfoXML is not copied here; instantiateSessionInfoXML sets it.
        mainLog = info.mainLog;
        debugLog = info.debugLog;
        stepsLog = info.stepsLog;
        configLog = info.configLog;
        sysInstanceConfigXML = info.sysInstanceConfigXML;
    }

    /** The file that OPatchautoExecution reads: <GI_INFO_LOC>/cfgtoollogs/opatchauto/giSessionInfo_<host>.xml. */
    public static void instantiateSessionInfoXML(GIPatchingSessionInfo info) {
        // The GI_INFO_LOC and HOSTNAME system properties must be set beforehand, and a missing
        // host name throws. The host is lower-cased before it goes into the file name.
        giSessionInfoXML = logDir(System.getProperty("OPatchauto.GI_INFO_LOC")) + "giSessionInfo_"
            + System.getProperty("OPatchauto.HOSTNAME").toLowerCase() + ".xml";
    }

    public static synchronized void closeLogFiles() {
        for (PrintWriter w : writers.values()) {
            w.close();
        }
        // After clearing, a later write reopens its file and appends to what is already there.
        writers.clear();
    }

    public static String getDebugLog() {
        return debugLog;
    }

    private static synchronized void write(String file, String message) {
        // A path not yet set drops the message, so screen output from console still appears before
        // the files are named.
        if (file == null) {
            return;
        }
        try {
            PrintWriter w = writers.get(file);
            if (w == null) {
                // Append mode with auto-flush: each println reaches the file at once, and a
                // resumed session adds to its earlier logs.
                w = new PrintWriter(new FileWriter(file, true), true);
                writers.put(file, w);
            }
            w.println(message);
        } catch (IOException e) {
            // A file that cannot be opened is reported on standard error only; the caller never
            // sees the exception.
            System.err.println("Unable to write to \"" + file + "\": " + e.getMessage());
        }
    }

    /** The screen and the main log. */
    public static void console(String message) {
        System.out.println(message);
        log(message);
    }

    public static void print(String message) {
        // No newline on screen, but the logs still record the message as a whole line.
        System.out.print(message);
        log(message);
    }

    /** The main log and the debug log. */
    public static void log(String message) {
        logOnly(message);
        debug(message);
    }

    public static void logOnly(String message) {
        write(mainLog, message);
    }

    public static void debug(String message) {
        write(debugLog, message);
    }

    public static void debug(StringBuffer message) {
        debug(message.toString());
    }

    public static void config(String message) {
        write(configLog, message);
    }

    public static void steps(String message) {
        write(stepsLog, message);
    }

    public static void printStackTrace(Throwable t) {
        java.io.StringWriter s = new java.io.StringWriter();
        t.printStackTrace(new PrintWriter(s));
        debug(s.toString());
    }
}
