/*
 * Checks that generatePatchingStepsWithExecutionPlan turns a plan into manual steps in the file
 * named by GILogger.stepsLog. In the expected text, no step of host n2 appears. The rootcrs.pl
 * -unlock of the stop step becomes -prepatch, and the -patch of the start step becomes -postpatch.
 * The second step keeps only its opatch command. The plan has one phase with four steps over hosts
 * n1 and n2 and homes of two users.
 */
package oracle.opatchauto.gi;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import model.common.Host;
import model.common.OracleHome;
import oracle.oplan.sdk.exec.api.ExecutionPhase;
import oracle.oplan.sdk.exec.api.ExecutionPlan;
import oracle.oplan.sdk.exec.api.ExecutionStep;

import org.junit.Test;

/**
 * The rewriting of a plan into manual steps.
 */
public class GIPatchingHelperTest {
    @Test
    public void rootScriptCommandsAreRewrittenAndOtherHostsLeftOut() throws Exception {
        StandInHost host = new StandInHost();
        // These properties are set before Crs.getInstance is called, so whatever it reads from
        // them points into the host's own folder.
        System.setProperty("OPatch.OLR_LOC", host.path("olr.loc"));
        System.setProperty("OPatch.ORACLE_HOME", host.path("grid"));
        Crs crs = Crs.getInstance(host.path("grid"));
        String grid = host.path("grid"), db = host.path("db121");
        OracleHome gridHome = new OracleHome(grid, "crs", "root", List.of(), "12.1.0.2.0");
        OracleHome dbHome = new OracleHome(db, "rac", "oracle", List.of(), "12.1.0.2.0");
        Host n1 = new Host("n1"), n2 = new Host("n2");
        ExecutionPhase phase = new ExecutionPhase();
        phase.getExecutionStep().add(new ExecutionStep(n1, "root", gridHome, "stop", grid + "/crs/install/rootcrs.pl -unlock"));
        // This step carries three commands: a rootcrs.pl under the db home, the opatch rollback
        // and a blank one. The expected step 2 shows only the opatch line.
        phase.getExecutionStep().add(new ExecutionStep(n1, "oracle", dbHome, "patch", db + "/crs/install/rootcrs.pl -unlock",
            db + "/OPatch/opatch nrollback -id 2", " "));
        phase.getExecutionStep().add(new ExecutionStep(n2, "root", gridHome, "stop", grid + "/crs/install/rootcrs.pl -unlock"));
        phase.getExecutionStep().add(new ExecutionStep(n1, "root", gridHome, "start", grid + "/crs/install/rootcrs.pl -patch"));
        ExecutionPlan plan = new ExecutionPlan();
        plan.getExecutionPhase().add(phase);
        File log = new File(host.path("steps.log"));
        // The output file is chosen before the call. It is closed after the call so that all of
        // the text is written out before it is read back.
        GILogger.stepsLog = log.getPath();

        GIPatchingHelper.generatePatchingStepsWithExecutionPlan(plan, crs, "n2", true, false,
            GIPatching.GIPatchingOperation.ROLLBACK);
        GILogger.closeLogFiles();

        // Kept steps are numbered in plan order: n1 stop is 1, n1 patch is 2, n1 start is 3. A
        // root prompt ends in "#" and an oracle prompt in "$".
        assertEquals("\nTo rollback the patch, Please do the following manual actions:\n\n"
            + "Step 1 as user \"root\" on host \"n1\":\n  Action 1.1 [root@n1]# \n  " + grid + "/crs/install/rootcrs.pl -prepatch\n\n"
            + "Step 2 as user \"oracle\" on host \"n1\":\n  Action 2.1 [oracle@n1]$ \n  " + db + "/OPatch/opatch nrollback -id 2\n\n"
            + "Step 3 as user \"root\" on host \"n1\":\n  Action 3.1 [root@n1]# \n  " + grid + "/crs/install/rootcrs.pl -postpatch\n\n\n",
            new String(Files.readAllBytes(log.toPath())));
    }
}
