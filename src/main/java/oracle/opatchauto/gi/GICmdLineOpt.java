/*
 * Parses the opatchauto command line into static fields that the rest of the run reads through
 * static getters. Construct with the arguments and call parseArguments once before reading any
 * getter; until then the session is empty and every option is unset or false. Every error prints a
 * message and exits the process instead of throwing, so a caller never continues with a
 * half-parsed line.
 */
package oracle.opatchauto.gi;

import java.util.Arrays;
import java.util.List;

/**
 * Parses the command line once; the rest of the program reads it through the static queries.
 */
public class GICmdLineOpt {
    /**
     * The accepted first arguments; a help request returns before this list is checked.
     */
    static final List<String> COMMANDS = Arrays.asList("apply", "rollback", "resume", "version");

    /**
     * Starts empty rather than null, so isVersionCommand can be called before parsing without
     * failing.
     */
    private static String session = "";
    private static String patchLocn;
    private static String oh;
    private static String database;
    private static String invPtrLoc;
    private static String ocmrf;
    private static String jre;
    private static boolean analyze;
    private static boolean norestart;
    private static boolean nonrolling;
    private static boolean generateSteps;

    private final String[] args;

    public GICmdLineOpt(String[] args) {
        this.args = args;
    }

    /**
     * The first argument is the command; apply and rollback take the patch location as their
     * first other argument. An unknown command or option ends the run.
     */
    public void parseArguments() {
        GIEnv.processArguments(args);
        session = args[0];
        if (isHelpRequested()) {
            return;
        }
        if (!COMMANDS.contains(session)) {
            fail("Unknown command \"" + session + "\".");
        }
        // A later occurrence overwrites an earlier one, e.g. "-oh /a -oh /b" leaves /b; value
        // options consume the following argument by advancing i.
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("-analyze")) {
                analyze = true;
            } else if (arg.equals("-norestart")) {
                norestart = true;
            } else if (arg.equals("-nonrolling")) {
                nonrolling = true;
            } else if (arg.equals("-generateSteps")) {
                generateSteps = true;
            } else if (arg.equals("-oh")) {
                oh = value(++i);
            } else if (arg.equals("-database")) {
                database = value(++i);
            } else if (arg.equals("-invPtrLoc")) {
                invPtrLoc = value(++i);
                // Also published as a system property, so code that reads OPatch.INVPTR_LOC sees
                // the same pointer file.
                System.setProperty("OPatch.INVPTR_LOC", invPtrLoc);
            } else if (arg.equals("-ocmrf")) {
                ocmrf = value(++i);
            } else if (arg.equals("-jre")) {
                jre = value(++i);
            } else if (i == 1 && !arg.startsWith("-") && (session.equals("apply") || session.equals("rollback"))) {
                patchLocn = arg;
            } else {
                fail("Unknown option \"" + arg + "\" for command \"" + session + "\".");
            }
        }
    }

    /**
     * Returns the argument at i; when the option was the last argument, e.g. a trailing "-jre",
     * the run ends with a message that names that option.
     */
    private String value(int i) {
        if (i >= args.length) {
            fail("Option \"" + args[i - 1] + "\" needs a value.");
        }
        return args[i];
    }

    private static void fail(String message) {
        System.out.println("ERROR: " + message + " Run \"opatchauto -help\" for the usage.");
        System.exit(OPatchauto.ERROR);
    }

    public static String getSession() {
        return session;
    }

    public static String getPatchLocn() {
        return patchLocn;
    }

    public static boolean isHelpRequested() {
        return GIEnv.isHelp();
    }

    public static boolean isVersionCommand() {
        return session.equals("version");
    }

    public static boolean needsRootAccess() {
        return GIEnv.isNeedsRoot();
    }

    public static boolean isAnalyze() {
        return analyze;
    }

    public static boolean isNorestart() {
        return norestart;
    }

    public static boolean isNonrolling() {
        return nonrolling;
    }

    public static boolean isGenerateSteps() {
        return generateSteps;
    }

    public static boolean isOHSpecified() {
        return oh != null;
    }

    /** Comma-separated homes. */
    public static String getOH() {
        return oh;
    }

    public static boolean isDBNameSpecified() {
        return database != null;
    }

    /** Comma-separated database names. */
    static String getDBNames() {
        return database;
    }

    public static boolean isInvPtrLocSpecified() {
        return invPtrLoc != null;
    }

    public static String getInvPtrLocn() {
        return invPtrLoc;
    }

    public static String getOCMRFLocn() {
        return ocmrf;
    }

    public static boolean isJreOptionSpecified() {
        return jre != null;
    }

    public static String getJRELocn() {
        return jre;
    }
}
