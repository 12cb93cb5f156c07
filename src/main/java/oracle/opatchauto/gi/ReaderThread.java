package oracle.opatchauto.gi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Drains one stream of a child process into outputString, so the child never blocks on a full pipe.
 */
class ReaderThread extends Thread {
    /** Static, so they apply to every reader: each line also goes to the log, or to the screen. */
    static boolean printOnLog = false;
    static boolean printConsole = false;

    private final BufferedReader reader;
    String outputString = "";

    ReaderThread(InputStreamReader stream, String name) {
        super(name);
        reader = new BufferedReader(stream);
    }

    public void run() {
        StringBuilder out = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
                if (printOnLog) {
                    GILogger.logOnly(line);
                }
                if (printConsole) {
                    System.out.println(line);
                }
            }
        } catch (IOException e) {
            GILogger.printStackTrace(e);
        }
        outputString = out.toString();
    }
}
