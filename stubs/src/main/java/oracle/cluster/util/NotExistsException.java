// Stand-in for the cluster stack's "none configured" exception.
package oracle.cluster.util;

import oracle.cluster.common.ManageableEntityException;

public class NotExistsException extends ManageableEntityException {
    public NotExistsException(String message) {
        super(message);
    }
}
