/*
 * Gathers the command-line helpers around GI patching: help and version output, the list of homes
 * to patch, the command environment and the two step-generating utilities. The home list is
 * computed once and cached in a static field, so the -oh or -database choice seen on the first
 * call holds for the rest of the process. checkMethod is the allow-list of utility names, and both
 * allowed names lead to the same generateSteps sequence.
 */
package oracle.opatchauto.gi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import oracle.oplan.sdk.oplan.OPlan;

/**
 * Help, versions, the homes of the command line, and the utilities that
 * GIPatching.processOPatchAutoUtility invokes by name.
 */
public class GIPatchingUtil {
    /**
     * Null until the first successful getInitialOHList call.
     */
    private static String[] initialOHList;

    public void displayHelp() {
        System.out.println("Usage: opatchauto <command> [<patch location>] [<options>]\n\n"
            + "Commands:\n"
            + "  apply <patch location>     apply a bundle patch to the GI home and the DB homes of this node\n"
            + "  rollback <patch location>  roll a bundle patch back from those homes\n"
            + "  resume                     resume the last failed apply or rollback session\n"
            + "  version                    print the versions of opatchauto and of the plan engine\n\n"
            + "Options:\n"
            + "  -analyze              collect and plan, report what would run, change nothing\n"
            + "  -generateSteps        write the manual steps of every node to the steps log, run nothing\n"
            + "  -oh <home>[,<home>]   patch these homes only\n"
            + "  -database <db>[,<db>] patch only the homes of these databases\n"
            + "  -invPtrLoc <file>     the central inventory pointer file\n"
            + "  -ocmrf <file>         the OCM response file\n"
            + "  -jre <location>       the JRE to use\n"
            + "  -norestart            do not restart the databases after patching\n"
            + "  -nonrolling           patch the nodes in non-rolling mode\n"
            + "  -help, -h             print this help");
    }

    public void printVersions() {
        System.out.println("OPatchauto Version : " + Version.OPATCHAUTO_VERSION);
        System.out.println("OPlan Version      : " + OPlan.getVersionInfo());
    }

    public static String getFirstOH() {
        // Takes the first entry in the order that getInitialOHList produced.
        return getInitialOHList()[0];
    }

    /**
     * The -oh homes; for -database the homes that the oratab gives for those databases, which are
     * also handed to GIPatchingHelper.setSelectedDatabases; else the home opatchauto runs from.
     */
    public static String[] getInitialOHList() {
        if (initialOHList != null) {
            return initialOHList;
        }
        if (GICmdLineOpt.isOHSpecified()) {
            initialOHList = GICmdLineOpt.getOH().split(",");
        } else if (GICmdLineOpt.isDBNameSpecified()) {
            HashMap<String, String> dbnameMap = GIPatchingHelper.getDatabaseNames();
            HashMap<String, ArrayList<String>> databaseNames = new HashMap<String, ArrayList<String>>();
            for (String db : GICmdLineOpt.getDBNames().split(",")) {
                String home = dbnameMap.get(db);
                if (home == null) {
                    // An unknown name stops the computation before anything is cached, so a later
                    // call starts over.
                    throw new RuntimeException("Database \"" + db + "\" is not in \"" + GIEnv.getOratabLocation() + "\".");
                }
                // Databases are grouped per home, e.g. "-database orcl,dev" with both in /u01/db1
                // yields the single home /u01/db1 mapped to [orcl, dev].
                databaseNames.computeIfAbsent(home, h -> new ArrayList<String>()).add(db);
            }
            GIPatchingHelper.setSelectedDatabases(databaseNames, dbnameMap);
            // The homes come from a HashMap key set, so their order is not that of the command
            // line.
            initialOHList = databaseNames.keySet().toArray(new String[0]);
        } else {
            // With neither option, the single home comes from the OPatchauto.GI_INFO_LOC system
            // property.
            initialOHList = new String[] { System.getProperty("OPatchauto.GI_INFO_LOC") };
        }
        return initialOHList;
    }

    /** The environment that the execution's commands run with: this one, with ORACLE_HOME the GI home. */
    public static void setupEnvironment(String gridHome) {
        Properties env = new Properties();
        // Starts from the whole current process environment and then overrides only ORACLE_HOME.
        env.putAll(System.getenv());
        env.setProperty("ORACLE_HOME", gridHome);
        GIEnv.setEnvInfo(env);
    }

    public static boolean checkMethod(String methodName) {
        // Exact, case-sensitive match on these two names only.
        return Arrays.asList("generateapplysteps", "generaterollbacksteps").contains(methodName);
    }

    public static void generateapplysteps(GIPatchingSessionInfo info) throws Exception {
        generateSteps(info);
    }

    public static void generaterollbacksteps(GIPatchingSessionInfo info) throws Exception {
        generateSteps(info);
    }

    /** Collects the patch and the targets, and writes the whole plan, for every node, as manual steps. */
    private static void generateSteps(GIPatchingSessionInfo info) throws Exception {
        // Patch data and then configuration data are loaded into info before GIPatching is built
        // from it; the plan it produces is then written out by the helper.
        info.initializePatchData();
        info.initializeConfigData();
        GIPatching giPatching = new GIPatching(info, null);
        giPatching.generatePatchingSteps();
        GIPatchingHelper.generatePatchingStepsWithExecutionPlan(giPatching.plan, Crs.getInstance(info.GRID_HOME),
            null, true, false, info.op);
    }

    public static void defaultOption(GIPatchingSessionInfo info) {
        String message = "opatchauto " + GICmdLineOpt.getSession() + " has no steps to generate.";
        GILogger.console(message);
        // The message goes to the screen and the main log and is then thrown as well, so the
        // caller both shows it and fails.
        throw new RuntimeException(message);
    }
}
