// Stand-in for the cluster stack's configuration queries: the cluster registry is the key=value file that
// OPatchEnv.getOLRLocation() names (crs_home, crs_version, nodes, databases); the stack's state is asked of
// the GI home's crsctl.
package oracle.cluster.deployment;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;

import oracle.cluster.install.InstallException;
import oracle.opatch.OPatchEnv;
import oracle.opatch.SystemCall;
import oracle.ops.mgmt.cluster.Version;

public class ClusterwareInfo {
    public static Properties registry() {
        return OPatchEnv.load(OPatchEnv.getOLRLocation());
    }

    public boolean isCRSConfigured(String oracleHome) throws InstallException {
        return registry().getProperty("crs_home") != null && !isHAConfigured(oracleHome);
    }

    public boolean isHAConfigured(String oracleHome) {
        return Boolean.parseBoolean(registry().getProperty("siha"));
    }

    public String getCRSHome(String ouiLoc) {
        return registry().getProperty("crs_home");
    }

    public String getHAHome(String ouiLoc) {
        return registry().getProperty("crs_home");
    }

    public String getCRSReleaseVersionString(String gridHome) {
        return registry().getProperty("crs_version");
    }

    public String getSIHAReleaseVersionString(String gridHome) {
        return registry().getProperty("crs_version");
    }

    public HashMap<String, String> getClusterNodeActiveRoles(String gridHome) {
        HashMap<String, String> roles = new HashMap<String, String>();
        for (String node : registry().getProperty("nodes", "").trim().split("\\s+")) {
            roles.put(node, "hub");
        }
        return roles;
    }

    public boolean isCRSRunning(String gridHome, Version version) throws InstallException {
        return isHARunning(gridHome);
    }

    public boolean isCRSRunning(String gridHome, String node, Version version) throws InstallException {
        return SystemCall.isClusterwareUp(gridHome, node);
    }

    public boolean isHARunning(String gridHome) throws InstallException {
        return SystemCall.runtimeExec(gridHome + File.separator + "bin" + File.separator + "crsctl check crs").isOK();
    }

    public boolean isHARunning(String gridHome, String node) throws InstallException {
        return SystemCall.isClusterwareUp(gridHome, node);
    }
}
