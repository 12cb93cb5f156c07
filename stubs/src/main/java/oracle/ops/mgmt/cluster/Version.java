// Stand-in for the cluster stack's release version.
package oracle.ops.mgmt.cluster;

import oracle.ops.mgmt.database.ConfigurationException;

public class Version {
    private final String version;

    private Version(String version) {
        this.version = version;
    }

    public static Version getVersion(String version) throws ConfigurationException {
        if (version == null || !version.matches("\\d+(\\.\\d+)*")) {
            throw new ConfigurationException("Invalid version \"" + version + "\"");
        }
        return new Version(version);
    }

    public String toString() {
        return version;
    }
}
