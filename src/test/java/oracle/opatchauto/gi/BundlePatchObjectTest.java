/*
 * Checks how BundlePatchObject reads a patch folder. Each subpatch of bundle.xml becomes a File
 * under that folder and is put in the grid list (target "gi") or the database list (target "db").
 * A folder without bundle.xml gives no system patch and two empty lists. A missing folder or an
 * unknown target throws. Every case builds its folder with bundle() inside a JUnit temporary
 * folder, which is removed after the test.
 */
package oracle.opatchauto.gi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The reading of the bundle description.
 */
public class BundlePatchObjectTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A new folder on each call keeps cases from sharing files; a null xml leaves bundle.xml out,
     * which is how the no-description case is made.
     */
    private File bundle(String xml) throws Exception {
        File dir = tmp.newFolder();
        if (xml != null) {
            Files.write(new File(dir, "bundle.xml").toPath(), xml.getBytes());
        }
        return dir;
    }

    @Test
    public void subPatchesAreSortedByTarget() throws Exception {
        // The targets come in the order gi, db, gi, so the expected lists show that each list
        // keeps file order within its target: 11 then 12 for gi, and 21 for db.
        File dir = bundle("<bundle><subpatch location=\"11\" target=\"gi\"/><subpatch location=\"21\" target=\"db\"/>"
            + "<subpatch location=\"12\" target=\"gi\"/></bundle>");
        BundlePatchObject b = new BundlePatchObject(dir.getPath());
        assertTrue(b.isSystemPatch());
        assertEquals(List.of(new File(dir, "11"), new File(dir, "12")), b.getCRSPatchList());
        assertEquals(List.of(new File(dir, "21")), b.getRACPatchList());
        // The patch objects carry the full path of the subfolder, the same path as the matching
        // File in getRACPatchList.
        assertEquals(new File(dir, "21").getPath(), b.getRACPatches().get(0).getPatchLocation());
    }

    @Test
    public void aFolderWithoutDescriptionIsNoSystemPatch() throws Exception {
        BundlePatchObject b = new BundlePatchObject(bundle(null).getPath());
        assertFalse(b.isSystemPatch());
        assertTrue(b.getCRSPatchList().isEmpty() && b.getRACPatchList().isEmpty());
    }

    @Test
    public void aMissingLocationOrUnknownTargetIsRefused() throws Exception {
        try {
            // The folder does not exist at all, so construction must fail with
            // FileNotFoundException before any bundle.xml is looked for.
            new BundlePatchObject(new File(tmp.getRoot(), "missing").getPath());
            fail();
        } catch (FileNotFoundException e) {
            assertTrue(e.getMessage().contains("does not exist"));
        }
        try {
            // "os" is neither gi nor db, and the message must quote the target as it was written.
            new BundlePatchObject(bundle("<bundle><subpatch location=\"1\" target=\"os\"/></bundle>").getPath());
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("unknown target \"os\""));
        }
    }
}
