// Stand-in for the patch tool's logger: the screen, a log file of its own, and messages of its own wording.
package oracle.opatch.opatchlogger;

import java.io.File;
import java.io.FileWriter;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class OLogger {
    private static final String logFile = System.getProperty("OPatch.LOG_FILE",
        System.getProperty("java.io.tmpdir") + File.separator + "opatch_stand_in.log");

    public static void debug(Object message) {
        printlnOnLog(String.valueOf(message));
    }

    public static void println(String message) {
        System.out.println(message);
        printlnOnLog(message);
    }

    public static void printlnOnLog(String message) {
        try (FileWriter w = new FileWriter(logFile, true)) {
            w.write(message + "\n");
        } catch (Exception e) {
            // the log is best effort
        }
    }

    /** The stand-in's screen output is never turned off. */
    public static void enableConsoleOutput() {
    }

    public static String getString(String key, Object[] args) {
        return MessageFormat.format(ResourceBundle.getBundle("oracle.opatch.opatchlogger.messages").getString(key), args);
    }

    public static String getLogFileLocation() {
        return logFile;
    }
}
