// Stand-in for the patch tool's inventory of one home, read from the central inventory.
package oracle.opatch;

import java.io.File;

public class OracleHomeInventory extends GenericInventory {
    private final String oracleHome;
    private final String invPtrLoc;
    private OUIInstallInventory inventory;
    private OUIOracleHomeInfo home;

    OracleHomeInventory(String oracleHome, String invPtrLoc) {
        this.oracleHome = oracleHome;
        this.invPtrLoc = invPtrLoc;
    }

    public void load() {
        inventory = new OUIInstallInventory(invPtrLoc);
        for (OUIOracleHomeInfo h : inventory.getHomes()) {
            if (new File(h.getLocation()).equals(new File(oracleHome))) {
                home = h;
            }
        }
        if (home == null) {
            throw new RuntimeException("Oracle Home \"" + oracleHome + "\" is not in the central inventory.");
        }
    }

    public OUIOracleHomeInfo getOUIOracleHomeInfo() {
        return home;
    }

    public OUIInstallInventory getOUIInstallInventory() {
        return inventory;
    }

    public InstalledComponent[] getTopLevelInstalledComponents() {
        return new InstalledComponent[] { new InstalledComponent(home.getVersion()) };
    }
}
