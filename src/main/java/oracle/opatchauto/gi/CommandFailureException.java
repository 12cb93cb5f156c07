/*
 * Checked exception that carries only a message about a failed command.
 */
package oracle.opatchauto.gi;

public class CommandFailureException extends Exception {
    public CommandFailureException(String message) {
        super(message);
    }
}
