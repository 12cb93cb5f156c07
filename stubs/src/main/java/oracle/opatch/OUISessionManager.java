// Stand-in for the installer's session manager.
package oracle.opatch;

public class OUISessionManager {
    public static OUIInventorySession getOUIInventorySession(String oracleHome, boolean readOnly, String caller, String version) {
        return new OUIInventorySession();
    }
}
