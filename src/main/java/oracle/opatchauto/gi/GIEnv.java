/*
 * Holds process-wide static flags and settings for an opatchauto run and answers
 * platform-dependent path questions. processArguments derives the help, root and config-validation
 * flags from the command line, while the other fields are filled through setters elsewhere and
 * read back through getters. No method here resets them, so values last for the life of the JVM.
 * Platform branches compare the os.name property case-insensitively.
 */
package oracle.opatchauto.gi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.ResourceBundle;

import model.common.OracleHome;

import oracle.opatch.OPatchEnv;
import oracle.opatch.opatchlogger.OLogger;
import oracle.sysman.oii.oiii.OiiiVersion;

/**
 * This class is designed as stroring and retriveing running environment used
 * for Grid infrastrucutre. All global staic value, flag is placed here.
 * 
 * 
 */
public class GIEnv {

    /**
     * Each of these flags starts false and changes only through its setter.
     */
    private static boolean crshomeShared = false;
    private static boolean isCrsPatchesPatched = false;
    private static HashMap<OracleHome, ArrayList<String>> missPatchesForHome =
            new HashMap<OracleHome, ArrayList<String>>();

	/**
	 * Null until setEnvInfo is called.
	 */
	private static Properties envVariables = null;
    private static boolean configValidation = false;
    private static boolean needsRoot = false;
    private static boolean systemConfigured = false;
    private static boolean isHelp = false;
	// For -database target feature
    private static HashSet selectedDBs = null;
	private static boolean isCmdDatabase = false;

    protected static String getOsName() {
        // An empty default lets an unknown OS fall into the "n/a" branches.
        return System.getProperty("os.name", "");
    }

    /**
     * Get the OLR location file for the current platform.
     * 
     * @return
     */
    public static String getOLRLocation() {
        // Windows and unlisted systems give "n/a"; Linux and AIX share one value, and HP-UX and
        // SunOS share another.
        String olrLoc = "";

        if (OPatchEnv.isWindows()) {
            olrLoc = "n/a";
        } else {
            String osname = GIEnv.getOsName();
            if (osname.equalsIgnoreCase("Linux")
                    || osname.equalsIgnoreCase("AIX")) {
                olrLoc = "OLR_LOC_LINUX";
            } else if (osname.equalsIgnoreCase("HP-UX")
                    || osname.equalsIgnoreCase("SunOS")) {
                olrLoc = "/var/opt/oracle/olr.loc";
            } else {
                olrLoc = "n/a";
            }
        }

        return olrLoc;
    }

    /**
     * Same platform mapping as getOLRLocation, giving the oratab path or "n/a".
     */
    public static String getOratabLocation() {
        String oratab = "";

        if (OPatchEnv.isWindows()) {
            oratab = "n/a";
        } else {
            String osname = GIEnv.getOsName();
            if (osname.equalsIgnoreCase("Linux")
                    || osname.equalsIgnoreCase("AIX")) {
                oratab = "/etc/oratab";
            } else if (osname.equalsIgnoreCase("HP-UX")
                    || osname.equalsIgnoreCase("SunOS")) {
                oratab = "/var/opt/oracle/oratab";
            } else {
                oratab = "n/a";
            }
        }

        return oratab;
    }

    /**
     * If platform is AIX.
     * 
     * @return
     */
    public static boolean isAIXPlatform() {
        String osname = GIEnv.getOsName();
        if (osname.equalsIgnoreCase("AIX")) {
            return true;
        }

        return false;
    }

    public static boolean isHPUXPlatform() {
        String osname = GIEnv.getOsName();
        if (osname.equalsIgnoreCase("HP-UX")) {
            return true;
        }

        return false;

    }

    protected static void setCrsPatchesPatched(final boolean b) {
        isCrsPatchesPatched = b;
    }

    protected static boolean isCrsPatchesPatched() {
        return isCrsPatchesPatched;
    }

    protected static void setCrshomeShared(final boolean flag) {
        crshomeShared = flag;
    }

    protected static boolean isCrshomeShared() {
        return crshomeShared;
    }

    /**
     * Get all patch for home
     * 
     * @return
     */
    protected static HashMap<OracleHome, ArrayList<String>>
            getMissPatchesForHome() {
        return missPatchesForHome;
    }

    protected static void
            setMissPatchesForHome(
                    final HashMap<OracleHome, ArrayList<String>> missPatchesForHome) {
        GIEnv.missPatchesForHome = missPatchesForHome;
    }

    protected static String retriveOPatchautoVersion() {
        // Reads the version constant from Version.
        return Version.OPATCHAUTO_VERSION;
    }

    /**
     * Prints the banner to standard output; the OUI version comes from the "OUIVersion" bundle,
     * and any failure is logged and shown as "n/a".
     */
    public static void printOPatchAutoHeader() {

        OiiiVersion ver = null;
        try {
            ResourceBundle oResBundle =
                    ResourceBundle.getBundle("OUIVersion");
            ver =
                    new OiiiVersion(oResBundle
                            .getString("INSTALLER_VERSION"));
        } catch (Throwable t) {
            GILogger.printStackTrace(t);
            OLogger.printlnOnLog("Exception occured while getting the OUI version.");
        }

        String ouiVer = "n/a";

        if (ver != null) {
            ouiVer = ver.getVerString();
        }

        // The property may be unset, in which case string concatenation prints "null".
        String oracleHomePath =
                System.getProperty("OPatchauto.GI_INFO_LOC");

        System.out.println("OPatch Automation Tool\n"
                + "Copyright (c)" + Version.COPYRIGHT_YEAR
                + ", Oracle Corporation. All rights reserved.\n\n"
                + "OPatchauto Version : "
                + GIEnv.retriveOPatchautoVersion() + '\n'
                + "OUI Version        : " + ouiVer + '\n' + "Running from       : "
                + oracleHomePath + '\n');
    }

    /**
     * Set the help, root and config validation flags from the command line.
     * 
     * @param args
     */
    public static void processArguments(final String[] args) {

        // The option is matched case-insensitively.
        final String generateStepsOption = "-generateSteps";

        // A null array leaves every flag as it was.
        if (args != null) {
            String commandName = "";
            if (args.length > 0) {
                // The first argument is the command name; "-help" and "-h" are matched exactly at
                // any position, while -generateSteps ignores case.
                commandName = args[0];
            }
            boolean isGenerateSteps = false;

            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                if (arg.equals("-help") || arg.equals("-h")) {
                    isHelp = true;
                } else if (arg.equalsIgnoreCase(generateStepsOption)) {
                    isGenerateSteps = true;
                }
            }
            // Only these three commands require root.
            if (commandName.equals("apply")
                    || commandName.equals("rollback")
                    || commandName.equals("resume")) {
                needsRoot = true;
            }
            // These commands need configuration validation, whether or not help is requested.
            if (commandName.equals("apply")
                    || commandName.equals("rollback")
                    || commandName.equals("resume")
                    || commandName.equals("lspatches")
                    || commandName
                            .equals("checkapplicable")) {
                configValidation = true;
            }

            // Help or -generateSteps cancels the root requirement. For example, "apply -help"
            // gives needsRoot false while configValidation stays true.
            needsRoot = (needsRoot && !isHelp && !isGenerateSteps);
        }
    }

    public static boolean isConfigValidation() {
        return configValidation;
    }
    
    public static boolean isNeedsRoot() {
        return needsRoot;
    }
    
    protected static void setEnvInfo(final Properties p) {
        envVariables = p;
    }
    
    protected static Properties getEnvInfo() {
        return envVariables;
    }

    public static boolean isSystemConfigured() {
        return systemConfigured;
    }
    
    public static void setSystemConfigured(final boolean systemConfiged) {
        systemConfigured = systemConfiged;
    }
    
    public static boolean isHelp() {
        return isHelp;
    }

    public static HashSet getSelectedDatabases () {
        return selectedDBs;
    }
    
    protected static void setSelectedDatabases(final HashSet targetList) {
        // Supplying a target list also records that the -database option was given.
        isCmdDatabase = true;
        selectedDBs = targetList;
    }

    public static boolean isSetCmdDatabase() {
        return isCmdDatabase;
    }
}
