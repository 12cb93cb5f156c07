// Stand-in for the cluster stack's entity exception.
package oracle.cluster.common;

public class ManageableEntityException extends Exception {
    public ManageableEntityException(String message) {
        super(message);
    }
}
