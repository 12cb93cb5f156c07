/*
 * Runs whole operations through bin/opatchauto on a fresh StandInHost. Each case checks the
 * printed output and the patch ids that the host's patch tool wrote to each home's
 * inventory/patches. The tests use the homes grid, db121, db121down and db112 and a second node,
 * node2. An OPatch/fail file in db121 makes that home's patch step fail, which drives the
 * failed-apply and resume cases. After success the session file and checkpoint folder must be
 * gone; after a failure they must remain.
 */
package oracle.opatchauto.gi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * apply, apply -analyze, rollback, -generateSteps and resume on a stand-in host, through
 * bin/opatchauto.
 */
public class PatchingTest {
    private static final List<String> NONE = Collections.emptyList();

    private final StandInHost host;

    public PatchingTest() throws Exception {
        host = new StandInHost();
    }

    /**
     * db121down and db112 must stay unpatched in every case that uses this check; only the -oh
     * case patches db121down.
     */
    private void assertRecords(List<String> grid, List<String> db121) throws Exception {
        assertEquals(grid, host.patches("grid"));
        assertEquals(db121, host.patches("db121"));
        assertEquals(NONE, host.patches("db121down"));
        assertEquals(NONE, host.patches("db112"));
    }

    @Test
    public void applyPatchesTheHomesOfThisNode() throws Exception {
        // a named pipe in the patch storage, whose owner is changed with the rest of it
        new File(host.path("grid/.patch_storage")).mkdir();
        // waitFor returning 0 shows that mkfifo created the pipe before the apply starts.
        assertEquals(0, new ProcessBuilder("mkfifo", host.path("grid/.patch_storage/pipe")).start().waitFor());
        StandInHost.Run run = host.opatchauto("apply", host.path("bundle"));
        assertEquals(run.out, 0, run.code);
        // 20000001 is the gi subpatch and 20000002 the db subpatch; the rollback and resume cases
        // expect the same pair.
        assertTrue(run.out, run.out.contains("Grid Infrastructure Patch(es): 20000001"));
        assertTrue(run.out, run.out.contains("DB Patch(es): 20000002"));
        assertTrue(run.out, run.out.contains("not patchable as its version is less than 12.1.0.0.0:\n" + host.path("db112")));
        assertTrue(run.out, run.out.contains("The \"admin\" managed database \"sales\" is down and has been skipped."));
        // Apply runs only this node's steps, so no command is shown for user@node2.
        assertFalse(run.out, run.out.contains("@node2"));
        assertRecords(Arrays.asList("20000001"), Arrays.asList("20000002"));
        // A successful run removes the session file and the checkpoint folder and leaves exactly
        // one *_systemconfig.xml in cfgtoollogs/opatchauto.
        assertFalse(host.sessionFile().exists());
        assertFalse(host.checkpointDir().exists());
        File[] systemXml = host.dir.resolve("grid/cfgtoollogs/opatchauto").toFile().listFiles((d, n) -> n.endsWith("_systemconfig.xml"));
        assertEquals(1, systemXml.length);
    }

    @Test
    public void analyzeReportsTheCommandsAndChangesNothing() throws Exception {
        StandInHost.Run run = host.opatchauto("apply", host.path("bundle"), "-analyze");
        assertEquals(run.out, 0, run.code);
        assertTrue(run.out, run.out.contains("NOTE: opatchauto is running in ANALYZE mode."));
        // Analyze prints the commands it would run, here rootcrs.pl -unlock and opatch napply
        // -local. No home records a patch and grid/crs/stack.down stays absent.
        assertTrue(run.out, run.out.contains(": " + host.path("grid/crs/install/rootcrs.pl -unlock")));
        assertTrue(run.out, run.out.contains("opatch napply -oh " + host.path("db121") + " -local"));
        assertRecords(NONE, NONE);
        assertFalse(host.dir.resolve("grid/crs/stack.down").toFile().exists());
    }

    @Test
    public void rollbackRemovesTheAppliedPatches() throws Exception {
        assertEquals(0, host.opatchauto("apply", host.path("bundle")).code);
        StandInHost.Run run = host.opatchauto("rollback", host.path("bundle"));
        assertEquals(run.out, 0, run.code);
        // Rollback runs nrollback per home with -local and the patch id of that home.
        assertTrue(run.out, run.out.contains("nrollback -oh " + host.path("grid") + " -local -id 20000001"));
        assertRecords(NONE, NONE);
    }

    @Test
    public void rollbackAfterAFailedApplyRunsAllItsOwnCommands() throws Exception {
        File marker = new File(host.path("db121/OPatch/fail"));
        marker.createNewFile();
        // A failed apply exits with 2. The rollback that follows must still run rootcrs.pl -unlock
        // and -patch, because OPatchGIPatchingCheckPointManager clears the recorded checkpoints
        // for any session other than resume.
        assertEquals(2, host.opatchauto("apply", host.path("bundle")).code);
        marker.delete();
        StandInHost.Run run = host.opatchauto("rollback", host.path("bundle"));
        assertEquals(run.out, 0, run.code);
        for (String rootcrs : new String[] { "-unlock", "-patch" }) {
            assertTrue(run.out, run.out.contains("SUCCESS            root@" + StandInHost.node() + ": "
                + host.path("grid/crs/install/rootcrs.pl " + rootcrs)));
        }
        assertRecords(NONE, NONE);
    }

    @Test
    public void applyPatchesAHomeNamedWithOhThoughItsDatabaseIsDown() throws Exception {
        // Naming db121down with -oh limits the run to that home. It gets the db patch 20000002 and
        // is not reported as skipped; every other home stays unpatched.
        StandInHost.Run run = host.opatchauto("apply", host.path("bundle"), "-oh", host.path("db121down"));
        assertEquals(run.out, 0, run.code);
        assertFalse(run.out, run.out.contains("has been skipped"));
        assertEquals(Arrays.asList("20000002"), host.patches("db121down"));
        assertEquals(NONE, host.patches("grid"));
        assertEquals(NONE, host.patches("db121"));
        assertEquals(NONE, host.patches("db112"));
    }

    @Test
    public void withNoClusterRegistryTheGIHomeGetsTheGIPatch() throws Exception {
        // none.loc does not exist in the host folder. The grid home is still reported as the Grid
        // Infrastructure home and gets only the gi patch, while db121 gets none.
        host.olr = "none.loc";
        StandInHost.Run run = host.opatchauto("apply", host.path("bundle"));
        assertEquals(run.out, 0, run.code);
        assertTrue(run.out, run.out.contains("Grid Infrastructure home:\n" + host.path("grid")));
        assertRecords(Arrays.asList("20000001"), NONE);
    }

    @Test
    public void aWrongPatchLocationFailsCollectionAndRunsNothing() throws Exception {
        new File(host.path("plain")).mkdir();
        // There are two wrong locations: a path that does not exist and an empty plain folder.
        // Each must fail in patch collection with a nonzero code and leave no session file.
        for (String[] c : new String[][] { { "missing", "Patch location \"" + host.path("missing") + "\" does not exist." },
            { "plain", "is not a bundle patch" } }) {
            StandInHost.Run run = host.opatchauto("apply", host.path(c[0]));
            assertNotEquals(0, run.code);
            assertTrue(run.out, run.out.contains("Patch Collection failed: "));
            assertTrue(run.out, run.out.contains(c[1]));
            assertFalse(host.sessionFile().exists());
        }
        assertRecords(NONE, NONE);
    }

    @Test
    public void aMissingInventoryPointerIsRefusedBeforeAnythingRuns() throws Exception {
        // An -invPtrLoc that names no file is refused, and no home records a patch.
        StandInHost.Run run = host.opatchauto("apply", host.path("bundle"), "-invPtrLoc", host.path("nothere.loc"));
        assertNotEquals(run.out, 0, run.code);
        assertTrue(run.out, run.out.contains("central inventory pointer location \"" + host.path("nothere.loc") + "\" is not valid."));
        assertRecords(NONE, NONE);
    }

    @Test
    public void generateStepsWritesTheStepsOfEveryNode() throws Exception {
        StandInHost.Run run = host.opatchauto("apply", host.path("bundle"), "-generateSteps");
        assertEquals(run.out, 0, run.code);
        assertTrue(run.out, run.out.contains("Steps have been generated in the above log."));
        // The regex keeps only the path that follows "Steps log file: "; (?s) lets .* run across
        // lines.
        String log = run.out.replaceAll("(?s).*Steps log file: (\\S+).*", "$1");
        String steps = new String(Files.readAllBytes(new File(log).toPath()));
        assertTrue(steps, steps.contains("Step 1 as user \"root\" on host \"" + StandInHost.node() + "\":"));
        // Unlike apply, -generateSteps also writes node2's steps; the first of them is numbered 4
        // here.
        assertTrue(steps, steps.contains("on host \"node2\":\n  Action 4.1 [root@node2]#"));
        assertTrue(steps, steps.contains("rootcrs.pl -prepatch") && steps.contains("rootcrs.pl -postpatch"));
        assertRecords(NONE, NONE);
        assertFalse(host.sessionFile().exists());

        // Resume has no plan of its own, so -generateSteps with resume must exit nonzero.
        run = host.opatchauto("resume", "-generateSteps");
        assertNotEquals(0, run.code);
        assertTrue(run.out, run.out.contains("opatchauto resume has no steps to generate."));
    }

    @Test
    public void aFailedApplyResumesFromItsCheckpoints() throws Exception {
        // With the marker in place, apply exits with 2. ckptOPatch_<node>.xml keeps rootcrs.pl
        // -patch as SUCCESS and the db subpatch as FAILED, and the session file and inventory
        // writer.lock stay behind.
        File marker = new File(host.path("db121/OPatch/fail"));
        marker.createNewFile();
        StandInHost.Run run = host.opatchauto("apply", host.path("bundle"));
        assertEquals(run.out, 2, run.code);
        assertTrue(run.out, run.out.contains("failed on host"));
        assertTrue(run.out, run.out.contains("For more details, please refer to the log file"));
        assertTrue(run.out, run.out.contains("FAILED"));
        String ckpt = new String(Files.readAllBytes(new File(host.checkpointDir(), "ckptOPatch_" + StandInHost.node() + ".xml").toPath()));
        assertTrue(ckpt, ckpt.contains("rootcrs.pl -patch\" level=\"MAJOR\" state=\"SUCCESS\""));
        assertTrue(ckpt, ckpt.contains(host.path("bundle/20000002") + "\" level=\"MAJOR\" state=\"FAILED\""));
        assertTrue(host.sessionFile().exists());
        assertTrue(new File(host.path("oraInventory/locks/writer.lock")).exists());

        marker.delete();
        // Once the marker is gone, resume reruns only the checkpoints not in SUCCESS. It then
        // records both patches and removes the checkpoint folder and the session file.
        run = host.opatchauto("resume");
        assertEquals(run.out, 0, run.code);
        assertTrue(run.out, run.out.contains("OPatchauto will attempt to resume the last run session."));
        assertTrue(run.out, run.out.contains("OPatchauto was able to resume from the previous patching session and complete successfully."));
        assertRecords(Arrays.asList("20000001"), Arrays.asList("20000002"));
        assertFalse(host.checkpointDir().exists());
        assertFalse(host.sessionFile().exists());

        // With nothing left on file, a second resume exits with 0 and reports that it has no data
        // to go on.
        run = host.opatchauto("resume");
        assertEquals(0, run.code);
        assertTrue(run.out, run.out.contains("could not proceed since there is no enough data about the prior failed session"));
    }
}
