/*
 * Checked exception that wraps a cause and reuses the cause's message as its own.
 */
package oracle.opatchauto.gi;

public class ConfigCollectionException extends Exception {
    public ConfigCollectionException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
