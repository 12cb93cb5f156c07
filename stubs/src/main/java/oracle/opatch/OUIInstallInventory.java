// Stand-in for the installer's central inventory: the homes listed in <central inventory>/inventory.properties
// (home.N=path, home.N.version=version, and the ORACLE_BASE and LOCAL_NODE of the host).
package oracle.opatch;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

public class OUIInstallInventory {
    final Properties inv;

    OUIInstallInventory(String invPtrLoc) {
        String loc = OPatchEnv.getCentralInvLoc(invPtrLoc.equals("") ? OPatchEnv.getInvPtrLoc() : invPtrLoc);
        inv = OPatchEnv.load(loc + File.separator + "inventory.properties");
    }

    public Vector<OUIOracleHomeInfo> getHomes() {
        Vector<OUIOracleHomeInfo> homes = new Vector<OUIOracleHomeInfo>();
        for (int i = 1; inv.getProperty("home." + i) != null; i++) {
            homes.add(new OUIOracleHomeInfo(inv, i));
        }
        return homes;
    }
}
