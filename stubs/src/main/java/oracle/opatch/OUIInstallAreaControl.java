// Stand-in for the installer's install area: gives the central inventory.
package oracle.opatch;

public class OUIInstallAreaControl {
    public OUIInstallInventory getInstallInventory() {
        return new OUIInstallInventory("");
    }
}
