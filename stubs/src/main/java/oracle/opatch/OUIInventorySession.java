// Stand-in for the installer's session on the central inventory.
package oracle.opatch;

public class OUIInventorySession {
    public OUIInstallAreaControl getInstallAreaControl() {
        return new OUIInstallAreaControl();
    }
}
