package oracle.opatchauto.gi.checkpoint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The checkpoints of one session, in the order they were added, kept in one XML file.
 */
@XmlRootElement(name = "checkpoints")
@XmlAccessorType(XmlAccessType.FIELD)
public class OPatchCheckPointSession {
    @XmlTransient
    private File file;

    @XmlElement(name = "checkpoint")
    private List<OPatchCheckPoint> checkPoints = new ArrayList<OPatchCheckPoint>();

    /** The session kept in the file, or a new one when there is no file yet. */
    static OPatchCheckPointSession open(String file) {
        File f = new File(file);
        OPatchCheckPointSession session = f.exists() ? JAXB.unmarshal(f, OPatchCheckPointSession.class)
            : new OPatchCheckPointSession();
        session.file = f;
        return session;
    }

    public OPatchCheckPoint getCheckpoint(String name) {
        for (OPatchCheckPoint cp : checkPoints) {
            if (cp.getName().equals(name)) {
                return cp;
            }
        }
        return null;
    }

    /** A checkpoint of the same name is replaced in its place. */
    public void addCheckPoint(OPatchCheckPoint cp) {
        OPatchCheckPoint old = getCheckpoint(cp.getName());
        if (old == null) {
            checkPoints.add(cp);
        } else {
            checkPoints.set(checkPoints.indexOf(old), cp);
        }
    }

    public List<OPatchCheckPoint> getAllCheckPoints() {
        return checkPoints;
    }

    public void saveCheckPointSession() {
        file.getParentFile().mkdirs();
        JAXB.marshal(this, file);
    }

    public void closeCheckPointSession() {
        saveCheckPointSession();
    }
}
