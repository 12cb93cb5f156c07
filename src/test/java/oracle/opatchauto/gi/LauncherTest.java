/*
 * Runs bin/opatchauto on a fresh StandInHost and checks its exit code and output. The cases are
 * help, version, no arguments, an unknown command or option, and an -oh that names a missing home.
 */
package oracle.opatchauto.gi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * help, version and the command-line errors, through bin/opatchauto.
 */
public class LauncherTest {
    /**
     * JUnit creates one instance per test method, so each test gets its own host folder.
     */
    private final StandInHost host;

    public LauncherTest() throws Exception {
        host = new StandInHost();
    }

    @Test
    public void helpPrintsEveryCommandAndOptionAndRunsNothing() throws Exception {
        // Both the top-level help and the help of apply must name every command and option, and
        // neither may print the "OPatch Automation Tool" text.
        for (String[] args : new String[][] { { "-help" }, { "apply", "-help" } }) {
            StandInHost.Run run = host.opatchauto(args);
            assertEquals(run.out, 0, run.code);
            for (String word : new String[] { "apply", "rollback", "resume", "version", "-analyze", "-generateSteps",
                "-oh", "-database", "-invPtrLoc", "-ocmrf", "-jre", "-norestart", "-nonrolling" }) {
                assertTrue(word, run.out.contains(word));
            }
            assertFalse(run.out.contains("OPatch Automation Tool"));
        }
    }

    @Test
    public void versionPrintsToolAndPlanEngineVersions() throws Exception {
        StandInHost.Run run = host.opatchauto("version");
        assertEquals(0, run.code);
        assertTrue(run.out, run.out.contains("OPatchauto Version : " + Version.OPATCHAUTO_VERSION));
        // The tool version is read from Version, while the plan engine version is a fixed text.
        assertTrue(run.out, run.out.contains("OPlan Version      : 12.1.0.1.0"));
    }

    @Test
    public void noArgumentPrintsHeaderAndError() throws Exception {
        StandInHost.Run run = host.opatchauto();
        // With no arguments the launcher exits with 236 and prints the version header before the
        // error.
        assertEquals(236, run.code);
        assertTrue(run.out, run.out.contains("OUI Version        : 12.1.0.2.0"));
        assertTrue(run.out, run.out.contains("ERROR: No command line arguments provided."));
    }

    @Test
    public void unknownCommandOrOptionIsNamed() throws Exception {
        StandInHost.Run run = host.opatchauto("patch");
        assertNotEquals(0, run.code);
        assertTrue(run.out, run.out.contains("Unknown command \"patch\""));
        // The unknown option comes after a valid command and patch location. The grid home still
        // records no patch, which shows that nothing was applied.
        run = host.opatchauto("apply", host.path("bundle"), "-fast");
        assertNotEquals(0, run.code);
        assertTrue(run.out, run.out.contains("Unknown option \"-fast\""));
        assertTrue(host.patches("grid").isEmpty());
    }

    @Test
    public void aMistakeFoundBeforeTheLogsAreOpenIsShown() throws Exception {
        // The -oh path does not exist; the launcher must exit with 1 and the message must still
        // reach the output.
        StandInHost.Run run = host.opatchauto("apply", host.path("bundle"), "-oh", host.path("nohome"));
        assertEquals(run.out, 1, run.code);
        assertTrue(run.out, run.out.contains("Oracle Home \"" + host.path("nohome") + "\" does not exist."));
    }
}
