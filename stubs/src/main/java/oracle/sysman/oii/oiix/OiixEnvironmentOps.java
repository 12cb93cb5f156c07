// Stand-in for the installer's user queries: the user's group, asked of the system.
package oracle.sysman.oii.oiix;

import oracle.opatch.SystemCall;

public class OiixEnvironmentOps {
    public static String ssgetCurrentGroupOfUserux(String user) {
        return SystemCall.runtimeExec("id -gn " + user).getNormalMessage().trim();
    }
}
