package oracle.opatchauto.gi.checkpoint;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One key and value of a checkpoint; the value is kept as its text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OPatchCheckPointProperty {
    @XmlAttribute
    String key;

    @XmlAttribute
    String value;

    OPatchCheckPointProperty() {
    }

    public OPatchCheckPointProperty(String key, Object value) {
        this.key = key;
        this.value = String.valueOf(value);
    }
}
