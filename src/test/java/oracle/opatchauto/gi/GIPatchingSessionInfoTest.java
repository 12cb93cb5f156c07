/*
 * Builds a session as it is read back. A Properties description of the system is stored as XML. A
 * bundle folder holds one gi subpatch and one db subpatch. A GIPatchingSessionInfo is unmarshalled
 * with JAXB, and then its patch data and configuration are loaded. The cases check four rules:
 * homes and databases below 12.1 leave both the session and the system instance; a system without
 * a 12.1 home fails collection; updateHomesList drops only homes marked skipped;
 * generatePatchingSteps keeps only the steps of node n1.
 */
package oracle.opatchauto.gi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.xml.bind.JAXB;

import model.BaseClass;
import model.common.OracleHome;
import model.db_crs.CRSCluster;
import model.db_crs.RACDatabase;
import oracle.oplan.sdk.exec.api.ExecutionStep;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the execution rests on, on a session read back as OPatchautoExecution reads it: the
 * version filter, the skipping of homes, and the steps kept for this node.
 */
public class GIPatchingSessionInfoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A session of node "n1" in a cluster n1, n2, whose system holds the given homes ("path:type:version"). */
    private GIPatchingSessionInfo session(String... homes) throws Exception {
        Properties d = new Properties();
        d.setProperty("nodes", "n1 n2");
        // Homes are numbered from 1 with no gap, because SystemInstance stops at the first missing
        // home.N. For example, "/grid:crs:12.1.0.2.0" gives home.1=/grid, home.1.type=crs and
        // home.1.version=12.1.0.2.0. Every home gets owner oracle.
        for (int i = 0; i < homes.length; i++) {
            String[] h = homes[i].split(":");
            d.setProperty("home." + (i + 1), h[0]);
            d.setProperty("home." + (i + 1) + ".type", h[1]);
            d.setProperty("home." + (i + 1) + ".version", h[2]);
            d.setProperty("home." + (i + 1) + ".owner", "oracle");
        }
        // There are two databases: orcl at 12.1 and running, and old at 11.2, whose home /db112 is
        // among the homes only in the tests that list it.
        d.setProperty("databases", "orcl old");
        d.setProperty("db.orcl.home", "/db121");
        d.setProperty("db.orcl.version", "12.1.0.2.0");
        d.setProperty("db.orcl.running", "true");
        d.setProperty("db.old.home", "/db112");
        d.setProperty("db.old.version", "11.2.0.4.0");
        File xml = tmp.newFile("system.xml");
        try (FileOutputStream out = new FileOutputStream(xml)) {
            d.storeToXML(out, null);
        }
        File bundle = tmp.newFolder("bundle");
        new File(bundle, "1").mkdir();
        new File(bundle, "2").mkdir();
        // The subpatch folders 1 and 2 exist on disk, matching the locations that bundle.xml
        // gives.
        java.nio.file.Files.write(new File(bundle, "bundle.xml").toPath(),
            "<bundle><subpatch location=\"1\" target=\"gi\"/><subpatch location=\"2\" target=\"db\"/></bundle>".getBytes());
        // The elements give the operation, the grid home, the local node n1, the patch location
        // and the path of system.xml, from which the configuration is then read.
        GIPatchingSessionInfo info = JAXB.unmarshal(new StringReader("<giPatchingSessionInfo><op>APPLY</op>"
            + "<GRID_HOME>/grid</GRID_HOME><NODE_NAME>n1</NODE_NAME><PATCH_LOCN>" + bundle + "</PATCH_LOCN>"
            + "<sysInstanceConfigXML>" + xml + "</sysInstanceConfigXML></giPatchingSessionInfo>"), GIPatchingSessionInfo.class);
        info.initializePatchData();
        info.reinitializeConfiguration();
        return info;
    }

    /**
     * Reducing homes to their paths lets lists be compared by path and in order.
     */
    private static List<String> paths(List<OracleHome> homes) {
        List<String> paths = new ArrayList<String>();
        for (OracleHome oh : homes) {
            paths.add(oh.getPath());
        }
        return paths;
    }

    @Test
    public void targetsEarlierThan121AreDropped() throws Exception {
        // /db121 and /db120 stay, so a version of exactly 12.1.0.0.0 passes; /db112 at 11.2.0.4.0
        // goes. Database old (11.2) must leave the entities and the cluster's RAC list, which
        // keeps one entry.
        GIPatchingSessionInfo info = session("/grid:crs:12.1.0.2.0", "/db121:rac:12.1.0.2.0", "/db120:rac:12.1.0.0.0",
            "/db112:rac:11.2.0.4.0");
        assertEquals(List.of("/grid"), paths(info.getSessionCrsHomes()));
        assertEquals(List.of("/db121", "/db120"), paths(info.getSessionRacHomes()));
        for (BaseClass b : info.getSystemInstance().getEntities()) {
            assertTrue(!(b instanceof OracleHome) || !((OracleHome) b).getPath().equals("/db112"));
            assertTrue(!(b instanceof RACDatabase) || ((RACDatabase) b).getDatabaseName().equals("orcl"));
        }
        assertEquals(1, info.getSystemInstance().getTargetsOfType(CRSCluster.class).get(0).getDbRAC().size());
        // SystemInstance names instances by database and host position, orcl1 on n1 and orcl2 on
        // n2, so the session's node n1 gives orcl1.
        assertEquals("orcl1", info.getInstNameOnLocalByDbName("orcl"));
    }

    @Test(expected = ConfigCollectionException.class)
    public void noHomeOf121FailsTheCollection() throws Exception {
        // The only home is 11.2. Once it is filtered out nothing is left to patch, and collection
        // must throw.
        session("/db112:rac:11.2.0.4.0");
    }

    @Test
    public void updateHomesListDropsOnlySkippedHomes() throws Exception {
        GIPatchingSessionInfo info = session("/grid:crs:12.1.0.2.0", "/db121:rac:12.1.0.2.0", "/db122:rac:12.1.0.2.0");
        // A null map must leave the lists as they are. In the map below, /grid is applicable and
        // stays, /db121 is skipped and goes, and /db122 is absent from the map and stays.
        info.updateHomesList(null);
        assertEquals(List.of("/db121", "/db122"), paths(info.getSessionRacHomes()));
        HashMap<String, String> status = new HashMap<String, String>();
        status.put("/grid", "applicable");
        status.put("/db121", "skipped");
        info.updateHomesList(status);
        assertEquals(List.of("/grid"), paths(info.getSessionCrsHomes()));
        assertEquals(List.of("/db122"), paths(info.getSessionRacHomes()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void generatePatchingStepsKeepsThisNodesSteps() throws Exception {
        // GIPatching is given null as its second argument. Its execSteps field is private, so the
        // test reads it through reflection.
        GIPatching giPatching = new GIPatching(session("/grid:crs:12.1.0.2.0", "/db121:rac:12.1.0.2.0"), null);
        giPatching.generatePatchingSteps();
        Field f = GIPatching.class.getDeclaredField("execSteps");
        f.setAccessible(true);
        List<ExecutionStep> steps = (List<ExecutionStep>) f.get(giPatching);
        // Four steps are kept and each is on n1, although the cluster has nodes n1 and n2; the
        // plan's second phase holds two steps.
        assertEquals(4, steps.size());
        for (ExecutionStep step : steps) {
            assertEquals("n1", step.getHost().getHostName());
        }
        assertEquals(2, giPatching.plan.getExecutionPhase().get(1).getExecutionStep().size());
    }
}
