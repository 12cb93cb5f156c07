// Stand-in for the patch tool's exit exception.
package oracle.opatch;

public class ExitOPatchException extends RuntimeException {
    public ExitOPatchException(String message) {
        super(message);
    }
}
