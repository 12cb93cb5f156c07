package oracle.opatchauto.gi.checkpoint;

import oracle.opatchauto.gi.CommandFailureException;
import oracle.opatchauto.gi.GILogger;
import oracle.opatchauto.gi.GIPatchingSessionInfo;
import oracle.opatchauto.gi.RunExecutionSteps;
import oracle.opatchauto.gi.checkpoint.OPatchCheckPoint.StateStatus;

/**
 * The checkpoints of a GI patching session, under <ORACLE_BASE>/opatchauto_<host>/.
 */
public class OPatchGIPatchingCheckPointManager extends OPatchCheckPointManager {
    public OPatchGIPatchingCheckPointManager(String oracleHomePath, String baseLoc, String sessionName) {
        super(oracleHomePath, baseLoc, sessionName);
        // A new apply or rollback records its own commands; only resume goes on with those on file.
        if (!"resume".equals(this.sessionName)) {
            cps.getAllCheckPoints().clear();
        }
    }

    /**
     * Runs again, in their order and as their users, the recorded commands that did not succeed.
     * A failure is recorded and thrown, and the checkpoints stay for another resume.
     */
    public void resumeFromReboot(GIPatchingSessionInfo info) throws CommandFailureException {
        for (OPatchCheckPoint cp : cps.getAllCheckPoints()) {
            if (cp.getCheckPointState() != StateStatus.SUCCESS) {
                RunExecutionSteps.runCommand(this, new OPatchStateCheckPoint(cp.getName(), null, cp.getProperties()));
            } else {
                GILogger.log("Already done: " + cp.getProperties().getProperty("command"));
            }
        }
    }
}
