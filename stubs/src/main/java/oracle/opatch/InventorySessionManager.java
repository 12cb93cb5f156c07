// Stand-in for the installer's inventory session manager: one session at a time.
package oracle.opatch;

public class InventorySessionManager {
    private static InventorySession session;

    public static InventorySession getInventorySession(String oracleHome, boolean readOnly, String caller, String version) {
        session = new InventorySession();
        return session;
    }

    public static void endInventorySession() {
        session = null;
    }

    public static void releaseInventorySession(String caller, String version) {
        session = null;
    }
}
