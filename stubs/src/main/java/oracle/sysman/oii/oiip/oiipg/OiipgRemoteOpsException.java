// Stand-in for the installer's remote operation exception.
package oracle.sysman.oii.oiip.oiipg;

public class OiipgRemoteOpsException extends Exception {
    public OiipgRemoteOpsException(String message) {
        super(message);
    }
}
