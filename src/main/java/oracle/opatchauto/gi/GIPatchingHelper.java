/*
 * Static helpers for Grid Infrastructure patching. They read the oratab file into database-to-home
 * pairs and check a user's database selection against the homes those databases share. They build
 * and cache the SystemInstance from the CRS product driver, create files and directories as a
 * given user, and turn an ExecutionPlan into numbered manual steps. They also compose bash command
 * lines and query stack status, patching mode and software patch level through opatchauto and
 * crsctl. createSystemInstance fills the three static fields, and getSystemInstance and the two
 * protected map getters only return built results after it has succeeded.
 */
package oracle.opatchauto.gi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import model.SystemInstance;
import model.common.Host;
import model.common.OracleHome;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OUIReplacer;
import oracle.opatch.SystemCall;
import oracle.opatch.opatchlogger.OLogger;
import oracle.oplan.db.driver.crs.CrsProductDriver;
import oracle.oplan.sdk.exec.api.ExecutionPhase;
import oracle.oplan.sdk.exec.api.ExecutionPlan;
import oracle.oplan.sdk.exec.api.ExecutionStep;
import oracle.oplan.sdk.oplan.OPlan;
import oracle.sysman.oii.oiix.OiixEnvironmentOps;

/*
 * this class will contain misc routines to fulfill various requirements
 * of the GI patching at various stages.
 */

public class GIPatchingHelper
{
    /**
     * SystemInstance cached by createSystemInstance and returned by getSystemInstance; it is null
     * until a build succeeds.
     */
    private static SystemInstance sysInstance;
    /**
     * Replaced as a whole by the CRS product driver's maps during createSystemInstance; until then
     * both maps are empty.
     */
    private static Map<String, String> skippedHomeMap = new HashMap<String, String>();
    private static Map<String, String> patchedHomeMap = new HashMap<String, String>();
    /**
     * This method also logs a warning message if apply/rollback fails to patch
     * all the database of an Oracle Home due to user's command option specifying only
     * a subset database name related to the Home.
     *
     * @param databaseNames
     * @param dbnameMap
     */
    public static void setSelectedDatabases(HashMap<String, ArrayList<String>> databaseNames, HashMap dbnameMap)
    {
        // Receives every home in databaseNames and is passed to GIEnv at the end, whether or not
        // the warning check below ran.
        HashSet dbHomeSet = new HashSet();
        StringBuffer buff = new StringBuffer(
                "GIPatchingHelper:setSelectedDatabases called... \n");

        // The impact warning is only computed when steps are not just being generated.
        if (!GICmdLineOpt.isGenerateSteps()) {
            // dbnameMap is raw and both keys and values are read through toString, so each entry
            // needs a non-null value.
            Iterator iter = dbnameMap.keySet().iterator();
            // format of hashmap will be [databaseHome, list of databaes]
            HashMap<String, ArrayList<String>> reverseMap = new HashMap<String, ArrayList<String>>();

            // Inverts database-to-home into home-to-databases, e.g. {db1:/h1, db2:/h1} becomes
            // {/h1:[db1, db2]}.
            while (iter.hasNext()) {
                String key = iter.next().toString();
                String value = dbnameMap.get(key).toString();

                if (reverseMap.get(value) != null) {
                    reverseMap.get(value).add(key);
                } else {
                    ArrayList<String> names = new ArrayList<String>();
                    names.add(key);
                    reverseMap.put(value, names);
                }

            } // end of while

            iter = databaseNames.keySet().iterator();


            // For each selected home that also appears in the inverted map, a differing count
            // means some databases of that home were left out.
            while (iter.hasNext()) {
                String home = iter.next().toString();
                if (reverseMap.get(home) != null) {
                    // Example: /h1 holds [db1, db2] but only [db1] was selected; removeAll leaves
                    // [db2], giving "Database 'db2' of home "/h1" will get impacted...".
                    if (reverseMap.get(home).size() != databaseNames.get(home).size()) {
                        ArrayList<String> names = reverseMap.get(home);
                        names.removeAll(databaseNames.get(home));
                        // removeAll can empty the list when the selection holds extra names, so no
                        // database text is appended in that case.
                        if (names.size() > 0) {
                            buff.append("Database ");
                            int i = 0;
                            for (String db : names) {
                                i++;
                                buff.append("'" + db + "'");
                                // Commas go only between names, never after the last one.
                                if (i != names.size()) buff.append(",");
                            }
                            buff.append(" of home \"" + home + "\" will get impacted."
                                + " Please specify all databases of the home or use the '-oh' option instead.");
                        }

                        // Written once for every home with a count mismatch; because the buffer is
                        // cleared afterwards, only the first message carries the
                        // "setSelectedDatabases called" header.
                        GILogger.debug(buff.toString());
                        // each home's message stands alone
                        buff.setLength(0);
                    }

                }
            }
        }
        // end of if

        dbHomeSet.addAll(databaseNames.keySet());
        // Records the selected homes for later stages.
        GIEnv.setSelectedDatabases(dbHomeSet);
    } // end of setSelectedDatabases


    /**
     * Builds a database-name to home-path map from the oratab file; an unknown or absent oratab
     * gives an empty map.
     */
    public static HashMap<String, String> getDatabaseNames()
    {
        StringBuffer buff = new StringBuffer("GIPatchingHelper::getDatabaseNames() called");
        OLogger.debug(buff);

        HashMap<String, String> map = new HashMap<String, String>();

        // "n/a" is the marker for an unknown oratab location; a path that doesn't exist is treated
        // the same way.
        String oratabLoc = GIEnv.getOratabLocation();

        if (!oratabLoc.equals("n/a") && new File(oratabLoc).exists()) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(new File(oratabLoc))))) {

                String line = null;

                while ((line = br.readLine()) != null) {
                    // Blank lines, lines starting with "#" and lines starting with "+" are
                    // ignored.
                    if ((!line.trim().equals("")) && (!line.startsWith("#"))) {
                        if (!line.startsWith("+")) {
                            String[] nameline = line.split(":");
                            // Needs at least three colon-separated fields, e.g. "orcl:/u01/db:N"
                            // maps orcl to /u01/db; a two-field line is dropped, and a repeated
                            // name keeps the later line.
                            if (nameline.length > 2)
                                map.put(nameline[0], nameline[1]);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // Read failures become unchecked exceptions, so callers need no throws clause.
                throw new RuntimeException("File \"" + oratabLoc + "\" does not exist.", e);
            } catch (IOException e) {
                throw new RuntimeException("Exception in reading oratab file. ", e);
            }
        }

        return map;
    } // end of getDatabaseNames

    /**
     * Returns false only when the OPlan version cannot be obtained.
     */
    public static boolean isOPlanVersionApplicable()
    {
        boolean applicable = true; // default true

        // Called for its effect on GIEnv before the OPlan check; its result is not used here.
        GIEnv.retriveOPatchautoVersion();

        String oplanVer = "n/a";

        try {
            // If this throws, oplanVer keeps "n/a" and the method returns false.
            oplanVer = OPlan.getVersionInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (oplanVer.equals("n/a"))
            applicable = false;

        return applicable;
    } // end of isOPlanVersionApplicable

    public static SystemInstance createSystemInstance(GIPatchingSessionInfo giSessionInfo) throws ConfigCollectionException
    {
        try {
            // Selection mode applies when databases or Oracle homes were named on the command
            // line.
            boolean selection = (giSessionInfo.DATABASE || giSessionInfo.OH_GIVEN);

            GILogger.log("GIPatchingHelper::createSystemInstance() called"
                + (selection ? " for selected homes" : ""));

            Properties sysProp = System.getProperties();
            // Sets ORACLE_HOME to the grid home for the whole JVM before the driver is created.
            sysProp.put("ORACLE_HOME", giSessionInfo.GRID_HOME);

            // The CRS type of the grid home decides which build path is used below.
            Crs crs = Crs.getInstance(giSessionInfo.GRID_HOME);
            Crs.CrsType type = crs.getCrsTypeOfHome(giSessionInfo.GRID_HOME);

            CrsProductDriver crsPD = new CrsProductDriver();

            // rm -rf <inventory directory>/locks/
            final String invPtrLoc = OPatchEnv.getInvPtrLoc();

            final String ctrInvLoc = OPatchEnv.getCentralInvLoc(invPtrLoc);

            // Example: a central inventory at /u01/oraInventory gives "rm -rf
            // /u01/oraInventory/locks/", run as root before the build.
            String invLocCommand = "rm -rf " + ctrInvLoc + File.separator + "locks" + File.separator;

            GISystemCall.process(invLocCommand, "root");

            // Three paths: the selected homes list; for a non-CRS type, only the grid home with
            // the true flag; for CRS, the driver's full construction.
            if (selection) {
                sysInstance = crsPD.buildSystemInstance(giSessionInfo.getSelectedHomesList());
            } else {
                if (type != Crs.CrsType.CRS) {
                    ArrayList<String> homes = new ArrayList<String>();
                    homes.add(giSessionInfo.GRID_HOME);
                    sysInstance = crsPD.buildSystemInstance(homes, true);
                } else
                    sysInstance = crsPD.constructSystemInstance();
            }

            GILogger.log("GIPatchingHelper::createSystemInstance() successful\n");

            // Read from the same driver after the build and stored before the two argument-less
            // session setters run.
            skippedHomeMap = crsPD.getDBForSkipping();
            patchedHomeMap = crsPD.getDBForPatching();
            giSessionInfo.setSkippedHomeMap();
            giSessionInfo.setPatchedHomeMap();

            return sysInstance;
        } catch (Exception e) {
            GILogger.log("GIPatchingHelper::createSystemInstance() Failed\n");
            ConfigCollectionException exc = new ConfigCollectionException(e);
            exc.setStackTrace(e.getStackTrace());
            throw exc;
        }

    } // end of createSystemInstance

    /**
     * Returns true at once for an existing path, without checking its owner; otherwise it runs
     * touch as fileOwner, logs any error text and returns whether the command succeeded.
     */
    public static boolean createNewFile(String filePath, String fileOwner)
    {
        if (new File(filePath).exists()) {
            return true;
        }

        final String newFileCmd = "touch " + filePath;

        final GISystemCall.ExecReturn er = GISystemCall.process(newFileCmd, fileOwner);

        if (!er.isOK())
            OLogger.printlnOnLog(er.getErrorMessage());

        return er.isOK();
    } // end of createNewFile

    /*
     * added for creating run-time folders
     */
    public static boolean mkdirs(String dirPath, String fileOwner)
    {
        // Same pattern as createNewFile: an existing path counts as success, otherwise "mkdir -p"
        // also creates missing parents as fileOwner.
        if (new File(dirPath).exists()) {
            return true;
        }

        final String mkdirCmd = "mkdir -p " + dirPath;

        final GISystemCall.ExecReturn er = GISystemCall.process(mkdirCmd, fileOwner);

        if (!er.isOK())
            OLogger.printlnOnLog(er.getErrorMessage());

        return er.isOK();
    }

    /**
     * Instance getter over the static field, so every instance sees the last built SystemInstance,
     * or null before one is built.
     */
    public SystemInstance getSystemInstance()
    {
        return sysInstance;
    }

    /*
     * Check if the OPatch is a generic version.
     * if yes, then return true
     * otherwise return false.
     */
    public static boolean isOPatchGeneric(String OracleHome)
    {
        // OPatch counts as generic exactly when OPatch/ocm/ocm.zip is absent under the given home.
        String ocm_zip = OracleHome + File.separator + "OPatch" + File.separator + "ocm" + File.separator
            + "ocm.zip";

        if (new File(ocm_zip).exists())
            return false;
        else
            return true;
    }

    /**
     * return ocmrf file to the caller
     * @return ocmRspFile
     */
    public static String getOcmRspFile(String OracleHome)
    {
        // Lookup order: the command-line location, then OPatch/ocm.rsp, then
        // OPatch/ocm/bin/ocm.rsp; if neither default exists, the command-line value (null or "")
        // is returned unchanged.
        String ocmRspFile = "";
        ocmRspFile = GICmdLineOpt.getOCMRFLocn();
        if (ocmRspFile == null || ocmRspFile.equals("")) {
            String default1 = OracleHome + File.separator + "OPatch" + File.separator + "ocm.rsp";
            if (new File(default1).exists())
                ocmRspFile = default1;
        }
        if (ocmRspFile == null || ocmRspFile.equals("")) {
            String default2 = OracleHome + File.separator + "OPatch" + File.separator + "ocm" + File.separator
                + "bin" + File.separator + "ocm.rsp";
            if (new File(default2).exists())
                ocmRspFile = default2;
        }
        return ocmRspFile;
    }

    /**
     * Returns i spaces, e.g. indt(2) gives "  "; zero or a negative count gives an empty string.
     */
    private static String indt(int i)
    {
        StringBuilder sb = new StringBuilder();
        for (; i > 0; i--)
            sb.append(" ");
        return sb.toString();
    }

    /*
     * Generate patching steps with execution plan (OPlan)
     */
    public static void generatePatchingStepsWithExecutionPlan(ExecutionPlan plan, Crs crsIns,
                                                              String excludeHostName, boolean totalMode,
                                                              boolean excludeDeploy,
                                                              GIPatching.GIPatchingOperation operation)
        throws RuntimeException
    {
        // A null plan produces no output at all, not even the "No steps generated" line.
        if (plan == null)
            return;

        // Get the phases
        List<ExecutionPhase> phases = plan.getExecutionPhase();
        StringBuffer buff = null;

        // In total mode the heading names the operation, with any operation other than APPLY
        // described as rollback.
        if (totalMode) {
            buff = new StringBuffer("\nTo "
                + ((operation == GIPatching.GIPatchingOperation.APPLY) ? "apply" : "rollback")
                + " the patch, Please do the following manual actions:\n\n");
        } else {
            buff = new StringBuffer(
                "\nTo complete the patch application, Please do the following manual actions:\n\n");
        }

        // haveCommand records whether any action was written across all phases, and stepNo
        // advances only for steps that printed something.
        boolean haveCommand = false;
        int stepNo = 1;

        for (ExecutionPhase phase : phases) {
            // Get the steps
            List<ExecutionStep> steps = phase.getExecutionStep();

            for (ExecutionStep step : steps) {
                // Get the host and skip
                Host actOnHost = step.getHost();
                // Get the action
                step.getAutomationAction();
                // Steps on the excluded host are skipped before any output, so they use no step
                // number.
                if (excludeHostName != null && excludeHostName.equals(actOnHost.getName())) {
                    continue;
                }
                actOnHost.getHostName();

                List<ExecutionStep.Command> commands = step.getCommand();
                // get the user
                String username = "";
                // The user defaults to an empty string when the step has none.
                if (step.getUser() != null && step.getUser().getValue() != null)
                    username = step.getUser().getValue();
                // for formatting, indent two spaces
                String ind = indt(2);
                // Action numbers restart in each step and count only commands actually printed,
                // giving labels such as 2.1 and 2.2.
                int commandNo = 0;
                boolean haveWritten = false;
                // loop through all the commands
                for (ExecutionStep.Command command : commands) {
                    // error checking
                    if (command == null || command.getValue() == null
                        || command.getValue().trim().equals("")) {
                        // Null or blank commands are skipped and do not advance the action number.
                        continue;
                    }
                    String cmdStr = command.getValue();

                    // rootcrs.pl commands are rewritten by the CRS type of the step's target home,
                    // which must be an OracleHome; replaceFirst changes only the first match of
                    // each option.
                    if (cmdStr.indexOf("rootcrs.pl") != -1) {
                        OracleHome oh = (OracleHome) step.getActsOnTarget();
                        Crs.CrsType crstype = crsIns.getCrsTypeOfHome(oh.getPath());
                        switch (crstype) {
                        case CRS:
                            cmdStr = cmdStr.replaceFirst("-patch", "-postpatch");
                            cmdStr = cmdStr.replaceFirst("-unlock", "-prepatch");
                            break;
                        // Example: in a SIHA home "rootcrs.pl -unlock" becomes "roothas.pl
                        // -prepatch".
                        case SIHA:
                            cmdStr = cmdStr.replaceFirst("-patch", "-postpatch");
                            cmdStr = cmdStr.replaceFirst("-unlock", "-prepatch");
                            cmdStr = cmdStr.replaceFirst("rootcrs.pl", "roothas.pl");
                            break;
                        default:
                            // For any other home type, continue skips this command in the
                            // enclosing loop, so it is left out of the listing.
                            continue;
                        }
                    }

                    commandNo++;

                    // The step header is written once, just before the step's first printed
                    // action; a step whose commands are all filtered out prints nothing.
                    if (!haveWritten) {
                        buff.append("Step ");
                        buff.append(stepNo);
                        buff.append(" ");
                        // Message resource formatted with the step's user and the host display
                        // name.
                        buff.append((OLogger.getString("OUI-67964", new Object[] {
                            username,
                            step.getHost().getDisplayName() })));

                        buff.append("\n");
                        haveWritten = true;
                    }

                    if (!haveCommand) {
                        haveCommand = true;
                    }
                    buff.append(ind);
                    buff.append("Action ");
                    buff.append(stepNo);
                    buff.append(".");
                    buff.append(commandNo);
                    buff.append(" ");

                    // Non-shell prompt types print their prompt alone; shell types get a
                    // "[user@host]" prefix, e.g. "Action 1.2 [grid@node1]" followed by the prompt.
                    if (command.getType().isNonShellPrompt()) {
                        buff.append(command.getType().getPrompt(step) + " ");
                    } else {
                        // 'username@machine'
                        buff.append("[");
                        buff.append(username);
                        buff.append("@");
                        buff.append(step.getHost().getDisplayName());
                        buff.append("]");

                        buff.append(command.getType().getPrompt(step));
                        buff.append(" ");
                    }
                    buff.append("\n");
                    buff.append(ind);
                    buff.append(cmdStr);
                    buff.append("\n\n");
                }
                // Advancing stepNo only after output keeps step numbers without gaps.
                if (haveWritten) {
                    stepNo++;
                }
            }

        }
        // The steps go to the steps log, whose path is printed to the console; with no commands,
        // only the "No steps generated" line is printed.
        if (haveCommand) {
            System.out.println("\nSteps log file: " + GILogger.stepsLog);
            GILogger.steps(buff.toString());
        } else
            OLogger.println("\nNo steps generated.");
    }

    /*
     * search bash in specific locations first, then fall back to "which bash".
     */
    public static String getBashCmd(String command)
    {
        // Checks BIN_PATH and then USR_BIN_PATH for bash; the argument is only used in the error
        // message.
        String bash = "";

        if (new File(GIStringResource.BIN_PATH + File.separator + "bash").exists()) {
            bash = GIStringResource.BIN_PATH + File.separator + "bash";
        } else if (new File(GIStringResource.USR_BIN_PATH + File.separator + "bash").exists()) {
            bash = GIStringResource.USR_BIN_PATH + File.separator + "bash";
        } else {
            // If "which bash" succeeds, the bare name "bash" is returned and resolved through PATH
            // when run; otherwise the method throws.
            SystemCall.ExecReturn ret = SystemCall.runtimeExec("which bash");
            if (ret.isOK()) {
                bash = "bash";
            } else {
                RuntimeException re = new RuntimeException(
                    "opatchauto wasn't able to run the command \""
                        + command
                        + "\" because 'bash' command could not be found on the current platform.");
                throw re;
            }
        }
        return bash;
    }

    /**
     * This method gets the bash shell to run the given command
     * And formats the command so that any "&", [, ], (, ), or ; characters
     * will not be misintepreted
     *
     * @param command The command to be formatted
     * @return The full bash command to be run, including formatted command
     */
    public static String formatBashCommand(String command)
    {
        // Wraps the escaped command in single quotes after "<bash> -c", e.g. "ls $HOME" becomes
        // "<bash> -c 'ls \$HOME'".
        StringBuilder bashcmd = new StringBuilder(getBashCmd(command));

        bashcmd.append(" -c '");
        bashcmd.append(formatCommand(command));
        bashcmd.append("'");

        return bashcmd.toString();
    }

    /**
     * The purpose of this method is to take a command and prepare it to be
     * run in bash without having characters like & or [ being misinterpreted
     *
     * However, it will try to leave any echo commands alone
     * @param command
     * @return The full formatted command
     */
    public static String formatCommand(String command)
    {
        // Non-echo commands get ", `, $ and ! backslash-escaped, and then every single quote is
        // turned into a double quote, so the text fits inside the outer single quotes of
        // formatBashCommand.
        if (!command.startsWith("echo \"")) {
            if (command.contains("\"")) {
                command = command.replace("\"", "\\\"");
            }
            if (command.contains("`")) {
                command = command.replace("`", "\\`");
            }
            if (command.contains("$")) {
                command = command.replace("$", "\\$");
            }
            if (command.contains("!")) {
                command = command.replace("!", "\\!");
            }
            // This runs after the double-quote escaping, so the quotes produced here stay
            // unescaped; example: grep 'a$' f becomes grep "a\$" f.
            command = command.replace("'", "\"");
        } else {
            if (command.contains("\'")) {
                // Commands starting with echo and a double quote keep their text, but each single
                // quote becomes '\'' (close, escaped quote, reopen), e.g. echo "it's" becomes echo
                // "it'\''s".
                command = command.replace("\'", "\'\\\'\'");
            }
        }

        return command;

    }

    /*
     * check stack status by OPatchauto checkstackstatus
     */
    public static boolean isStackUpByCSSStatus(String gridHome, String nodeName)
    {
        SystemCall.ExecReturn ret = null;
        // The command runs as the owner of the grid home's oraInst.loc file.
        String owner = OUIReplacer.getFileOwnerInfo(gridHome + File.separator + "oraInst.loc");
        StringBuilder cmd = new StringBuilder(gridHome);

        cmd.append(File.separator).append("OPatch");
        cmd.append(File.separator).append("opatchauto checkstackstatus -remote_nodes ");
        ret = SystemCall.process(cmd.toString() + nodeName, owner);
        if (ret.isOK()) {
            String normalMsg = ret.getNormalMessage();
            // Only the text after the last colon is checked; it matches when UP follows the colon
            // directly, e.g. "...:UP", and needs at least two characters after the colon.
            int index = normalMsg.lastIndexOf(":");
            if (index != -1 && normalMsg.substring(index + 1, index + 3).trim().equals("UP")) {
                return true;
            }
        }

        return false;
    }

    /*
     * Get the software patch level by "crsctl query crs softwarepatch node"
     * @return true if patchingLevel has changed. else return false
     */
    public static boolean isPatchingLevelChange(String gridHome, String localNode, String remoteNode)
    {
        // A node compared with itself returns false without running crsctl.
        if (localNode.equalsIgnoreCase(remoteNode))
            return false;
        StringBuilder getLevelCmd = new StringBuilder(gridHome);
        getLevelCmd.append(File.separator).append("bin");
        getLevelCmd.append(File.separator).append("crsctl");
        getLevelCmd.append(" query crs softwarepatch ");

        // Both queries run through runtimeExec with lower-cased node names; the level is the text
        // between the first "[" and the first "]", e.g. "...[123456]" gives "123456".
        SystemCall.ExecReturn rtLocal = SystemCall.runtimeExec(getLevelCmd.toString() + localNode.toLowerCase());
        SystemCall.ExecReturn rtRemote = SystemCall.runtimeExec(getLevelCmd.toString() + remoteNode.toLowerCase());
        // Levels that differ return true; if either command fails, the result is false.
        if (rtLocal.isOK() && rtRemote.isOK()) {
            String msg = rtLocal.getNormalMessage();
            int iindex = msg.indexOf("[");
            int eindex = msg.indexOf("]");
            String localPatchLevel = msg.substring(iindex + 1, eindex);
            msg = rtRemote.getNormalMessage();
            iindex = msg.indexOf("[");
            eindex = msg.indexOf("]");
            String remotePatchLevel = msg.substring(iindex + 1, eindex);
            if (localPatchLevel.equals(remotePatchLevel)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /*
     * NODE info check (call command opatchauto getpatchingmode)
     * and software patching level comparison(call command crsctl query crs softwarepatch node).
     */
    public static boolean isNonrollingForNode(String gridHome, String basehome, String localNode,
                                              String remoteNode)
    {
        SystemCall.ExecReturn ret = null;
        // Runs as the owner of oraInst.loc, like isStackUpByCSSStatus.
        String owner = OUIReplacer.getFileOwnerInfo(gridHome + File.separator + "oraInst.loc");
        StringBuilder cmd = new StringBuilder(gridHome);

        cmd.append(File.separator).append("OPatch");
        cmd.append(File.separator).append(
            "opatchauto getpatchingmode -local_node " + localNode + " -remote_nodes ");
        // The -remote_nodes value is basehome and remoteNode joined by a comma.
        cmd.append(basehome).append(",").append(remoteNode);
        ret = SystemCall.process(cmd.toString(), owner);
        if (ret.isOK()) {
            String normalMsg = ret.getNormalMessage();
            int index = normalMsg.lastIndexOf(":");
            // NONROLLING has ten characters, so it must follow the last colon directly; only then
            // are the patch levels compared, and any other mode or a failed command returns false.
            if (index != -1 && normalMsg.substring(index + 1, index + 11).trim().equals("NONROLLING")) {
                return isPatchingLevelChange(gridHome, localNode, remoteNode);
            }
        }
        return false;
    }

    /**
     * With root access, recursively chown extractLoc to the owner of zipFileName and that owner's group
     * @param zipFileName
     * @param extractLoc
     */
    public static void chownRunAsRoot(String zipFileName, String extractLoc)
    {
        try {
            // Ownership changes only with root access to the first Oracle home; otherwise the
            // method does nothing.
            if (OUIReplacer.isRootAccess(GIPatchingUtil.getFirstOH())) {
                String user = OUIReplacer.getFileOwnerInfo(zipFileName);
                // The group is the current group of the zip file's owner, so extractLoc ends up
                // owned as owner:group.
                String group = OiixEnvironmentOps.ssgetCurrentGroupOfUserux(user);
                boolean succ = GISystemCall.chownRecurse(extractLoc, user, group);
                if (!succ) {
                    throw new RuntimeException("Failed to change the ownership of directory \""
                        + extractLoc + "\" as \"" + user + ":" + group + "\"");
                }
            }
        } catch (Exception e) {
            // Every failure, including the ownership error thrown above, is rethrown wrapped in a
            // RuntimeException with the message "ERROR: ".
            throw new RuntimeException("ERROR: ", e);
        }
    }

    /**
     * Returns the stored map object itself, so callers see whatever createSystemInstance last
     * stored.
     */
    protected static Map<String, String> getSkippedHomeMap()
    {
        return skippedHomeMap;
    }

    /**
     * Like getSkippedHomeMap, it stays empty until createSystemInstance has succeeded.
     */
    protected static Map<String, String> getPatchedHomeMap()
    {
        return patchedHomeMap;
    }
}
