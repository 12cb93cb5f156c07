// Stand-in for the cluster stack's node queries: this machine's short host name.
package oracle.ops.mgmt.cluster;

import java.net.InetAddress;

public class Cluster {
    public static String getLocalNode() throws Exception {
        return InetAddress.getLocalHost().getHostName().split("\\.")[0];
    }
}
