/*
 * A JAXB-mapped tree node for checkpoint files: name, level, description and state become XML
 * attributes, while properties and child checkpoints become nested property and checkpoint
 * elements. The state stays null until setCheckPointState is called.
 */
package oracle.opatchauto.gi.checkpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A recorded checkpoint: its name, level, description, state, properties and child checkpoints.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OPatchCheckPoint {
    public enum StateLevel {
        MAJOR, MINOR
    }

    public enum StateStatus {
        START, SUCCESS, FAILED
    }

    @XmlAttribute
    private String name;

    @XmlAttribute
    private StateLevel level;

    @XmlAttribute
    private String desc;

    @XmlAttribute
    private StateStatus state;

    @XmlElement(name = "property")
    private List<OPatchCheckPointProperty> properties = new ArrayList<OPatchCheckPointProperty>();

    @XmlElement(name = "checkpoint")
    private List<OPatchCheckPoint> children = new ArrayList<OPatchCheckPoint>();

    /**
     * Used by JAXB when it reads a file back.
     */
    OPatchCheckPoint() {
    }

    public OPatchCheckPoint(OPatchStateCheckPoint checkPoint) {
        // Copies only the name and level; description, state and properties start empty and must
        // be set separately.
        this(checkPoint.getCheckPointName(), checkPoint.getStateLevel(), null);
    }

    public OPatchCheckPoint(String name, StateLevel level, String desc) {
        this.name = name;
        this.level = level;
        this.desc = desc;
    }

    public String getName() {
        return name;
    }

    public StateStatus getCheckPointState() {
        return state;
    }

    public void setCheckPointState(StateStatus state) {
        this.state = state;
    }

    public void setCheckPointLevel(StateLevel level) {
        this.level = level;
    }

    /** A property of the same key is replaced. */
    public void addCheckPointProperty(OPatchCheckPointProperty property) {
        // Keys stay unique, e.g. adding user=grid after user=oracle leaves a single user=grid.
        properties.removeIf(p -> p.key.equals(property.key));
        properties.add(property);
    }

    public Properties getProperties() {
        // Builds a fresh copy on each call, so changes to the returned Properties are not stored
        // in the checkpoint.
        Properties props = new Properties();
        for (OPatchCheckPointProperty p : properties) {
            props.setProperty(p.key, p.value);
        }
        return props;
    }

    public void addChildCheckPoint(OPatchCheckPoint child) {
        children.add(child);
    }

    public List<OPatchCheckPoint> getChildCheckPoints() {
        // Returns the live list, unlike getProperties.
        return children;
    }
}
