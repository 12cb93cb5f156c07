// Stand-in for the installer's inventory session.
package oracle.opatch;

public class InventorySession {
}
