// Stand-in for the cluster stack's cluster: the databases of the cluster registry.
package oracle.cluster.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.cluster.database.Database;
import oracle.cluster.deployment.ClusterwareInfo;
import oracle.cluster.util.NotExistsException;

public class Cluster {
    public List<Database> fetchDatabases() throws NotExistsException, ManageableEntityException {
        Properties reg = ClusterwareInfo.registry();
        List<Database> dbs = new ArrayList<Database>();
        for (String db : reg.getProperty("databases", "").trim().split("\\s+")) {
            if (!db.isEmpty()) {
                dbs.add(new Database(reg.getProperty("db." + db + ".home")));
            }
        }
        if (dbs.isEmpty()) {
            throw new NotExistsException("No database is configured.");
        }
        return dbs;
    }
}
