// Stand-in for the installer's cluster file operations: the nodes of the stand-in host share one layout,
// so a path exists on a node when it exists here.
package oracle.sysman.oii.oiip.oiipg;

import java.io.File;

public class OiipgClusterOps {
    public static boolean fileExistsOnNode(String node, String path) throws OiipgRemoteOpsException {
        return new File(path).exists();
    }
}
