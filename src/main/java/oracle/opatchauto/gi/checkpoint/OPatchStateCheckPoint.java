package oracle.opatchauto.gi.checkpoint;

import java.util.Properties;

import oracle.opatchauto.gi.checkpoint.OPatchCheckPoint.StateLevel;

/**
 * What a caller hands the checkpoint manager: a name, a level and the properties to record.
 */
public class OPatchStateCheckPoint {
    private final String name;
    private final StateLevel level;
    private final Properties properties;

    public OPatchStateCheckPoint(String name, StateLevel level, Properties properties) {
        this.name = name;
        this.level = level;
        this.properties = properties;
    }

    public String getCheckPointName() {
        return name;
    }

    public Properties getProperties() {
        return properties;
    }

    public StateLevel getStateLevel() {
        return level;
    }
}
