// Stand-in for the system model's validation cause.
package oracle.osysmodel.validation;

public class Cause {
    private final String message;

    public Cause(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
