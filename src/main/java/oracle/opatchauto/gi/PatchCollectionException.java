/*
 * Checked exception carrying a message about a missing or unusable patch.
 */
package oracle.opatchauto.gi;

public class PatchCollectionException extends Exception {
    public PatchCollectionException(String message) {
        super(message);
    }
}
