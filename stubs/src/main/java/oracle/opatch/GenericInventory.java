// Stand-in for the patch tool's inventory factory.
package oracle.opatch;

public class GenericInventory {
    public static GenericInventory createInstance(String oracleHome, String invPtrLoc, OPatchSession session) {
        return new OracleHomeInventory(oracleHome, invPtrLoc);
    }
}
