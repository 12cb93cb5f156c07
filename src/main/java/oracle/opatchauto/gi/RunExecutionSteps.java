package oracle.opatchauto.gi;

import java.util.ArrayList;
import java.util.Properties;

import oracle.opatchauto.gi.checkpoint.OPatchCheckPoint.StateLevel;
import oracle.opatchauto.gi.checkpoint.OPatchCheckPoint.StateStatus;
import oracle.opatchauto.gi.checkpoint.OPatchGIPatchingCheckPointManager;
import oracle.opatchauto.gi.checkpoint.OPatchStateCheckPoint;
import oracle.oplan.sdk.exec.api.ExecutionStep;

/**
 * Runs the steps of this node in order, each command as its step's user, with a checkpoint per
 * command that holds what resume needs to run it again.
 */
public class RunExecutionSteps {
    private final GIPatchingSessionInfo info;
    private final ArrayList<ExecutionStep> steps;
    private final OPatchGIPatchingCheckPointManager checkPointMgr;
    private final StringBuilder summary = new StringBuilder();

    public RunExecutionSteps(GIPatchingSessionInfo info, ArrayList<ExecutionStep> steps,
                             OPatchGIPatchingCheckPointManager checkPointMgr) {
        this.info = info;
        this.steps = steps;
        this.checkPointMgr = checkPointMgr;
    }

    /**
     * Every command is recorded before the first runs, so that resume finds those after a failed
     * one too; a checkpoint is named after its place, user, host and command. The checkpoints of an
     * earlier run are not kept (see OPatchGIPatchingCheckPointManager), so every command runs; in
     * analyze mode nothing runs and the summary lists what would.
     */
    public int processAllSteps() throws CommandFailureException {
        ArrayList<OPatchStateCheckPoint> checkPoints = new ArrayList<OPatchStateCheckPoint>();
        for (ExecutionStep step : steps) {
            for (ExecutionStep.Command cmd : step.getCommand()) {
                Properties props = new Properties();
                props.setProperty("command", cmd.getValue());
                props.setProperty("user", step.getUser().getValue());
                props.setProperty("host", step.getHost().getHostName());
                props.setProperty("home", step.getRunsOnOracleHome().getPath());
                OPatchStateCheckPoint cp = new OPatchStateCheckPoint((checkPoints.size() + 1) + " "
                    + props.getProperty("user") + "@" + props.getProperty("host") + ": " + cmd.getValue(), StateLevel.MAJOR, props);
                checkPoints.add(cp);
                if (!info.ANALYZE) {
                    checkPointMgr.addCheckPoint(cp);
                }
            }
        }
        for (OPatchStateCheckPoint cp : checkPoints) {
            Properties props = cp.getProperties();
            if (info.ANALYZE) {
                addSummary(props, "NOT RUN (analyze)");
            } else {
                try {
                    runCommand(checkPointMgr, cp);
                } catch (CommandFailureException e) {
                    addSummary(props, "FAILED");
                    throw e;
                }
                addSummary(props, "SUCCESS");
            }
        }
        return 0;
    }

    /**
     * Runs the checkpoint's command as its user and records how it ended; a failure throws with
     * the command and its output.
     */
    public static void runCommand(OPatchGIPatchingCheckPointManager mgr, OPatchStateCheckPoint cp)
        throws CommandFailureException {
        Properties props = cp.getProperties();
        String command = props.getProperty("command");
        GILogger.log("Running as \"" + props.getProperty("user") + "\": " + command);
        GISystemCall.ExecReturn ret = GISystemCall.process(command, props.getProperty("user"));
        GILogger.debug(ret.toString());
        mgr.updateCheckPointState(cp, ret.isOK() ? StateStatus.SUCCESS : StateStatus.FAILED);
        if (!ret.isOK()) {
            throw new CommandFailureException("Command \"" + command + "\" failed on host \"" + props.getProperty("host")
                + "\" with code " + ret.getReturnCode() + ". Its output:\n" + ret.getNormalMessage() + ret.getErrorMessage());
        }
    }

    private void addSummary(Properties props, String state) {
        summary.append(String.format("  %-18s %s@%s: %s%n", state, props.getProperty("user"), props.getProperty("host"),
            props.getProperty("command")));
    }

    /** What ran where and how it ended; a command after a failed one is not listed. */
    public void printSummaryInfo() {
        GILogger.console("\nOPatchauto session summary for host \"" + info.NODE_NAME + "\":\n"
            + (summary.length() == 0 ? "  No command ran.\n" : summary.toString()));
    }
}
