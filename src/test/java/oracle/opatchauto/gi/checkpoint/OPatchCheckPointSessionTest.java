/*
 * Saves a checkpoint session and reads it back through a new OPatchCheckPointIndexSession on the
 * same file. The session holds two checkpoints: one in SUCCESS with two properties and a FAILED
 * child, and one in START. The file is opatchauto_n1/ckptOPatch_n1.xml under a temporary folder.
 * The test checks the count, names, states, properties and child of what is read back.
 */
package oracle.opatchauto.gi.checkpoint;

import static org.junit.Assert.assertEquals;

import java.io.File;

import oracle.opatchauto.gi.checkpoint.OPatchCheckPoint.StateLevel;
import oracle.opatchauto.gi.checkpoint.OPatchCheckPoint.StateStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A checkpoint session saved to its file reads back as it was.
 */
public class OPatchCheckPointSessionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aSavedSessionReadsBackWithStatesPropertiesAndChildren() throws Exception {
        String file = new File(tmp.getRoot(), "opatchauto_n1/ckptOPatch_n1.xml").getPath();
        // Both sessions are opened on the same file path, so the second reads only what
        // saveCheckPointSession wrote.
        OPatchCheckPointSession session = new OPatchCheckPointIndexSession(tmp.getRoot().getPath(), "opatchconfig")
            .initCheckPointSession(file, null);
        OPatchCheckPoint first = new OPatchCheckPoint("command1", StateLevel.MAJOR, "stop the stack");
        first.setCheckPointState(StateStatus.SUCCESS);
        first.addCheckPointProperty(new OPatchCheckPointProperty("command", "rootcrs.pl -unlock"));
        // Both properties use the key "command". Read back, one property remains with the later
        // value, "rootcrs.pl -patch", as Properties holds one value per key.
        first.addCheckPointProperty(new OPatchCheckPointProperty("command", "rootcrs.pl -patch"));
        OPatchCheckPoint child = new OPatchCheckPoint("child", StateLevel.MINOR, null);
        child.setCheckPointState(StateStatus.FAILED);
        first.addChildCheckPoint(child);
        OPatchCheckPoint second = new OPatchCheckPoint("command2", StateLevel.MAJOR, null);
        second.setCheckPointState(StateStatus.START);
        session.addCheckPoint(first);
        session.addCheckPoint(second);
        session.saveCheckPointSession();

        OPatchCheckPointSession back = new OPatchCheckPointIndexSession(tmp.getRoot().getPath(), "opatchconfig")
            .initCheckPointSession(file, null);
        assertEquals(2, back.getAllCheckPoints().size());
        OPatchCheckPoint read = back.getAllCheckPoints().get(0);
        assertEquals("command1", read.getName());
        assertEquals(StateStatus.SUCCESS, read.getCheckPointState());
        assertEquals("rootcrs.pl -patch", read.getProperties().getProperty("command"));
        assertEquals(1, read.getProperties().size());
        assertEquals(StateStatus.FAILED, read.getChildCheckPoints().get(0).getCheckPointState());
        // The second checkpoint is looked up by name instead of position, and its START state must
        // survive the save.
        assertEquals(StateStatus.START, back.getCheckpoint("command2").getCheckPointState());
    }
}
