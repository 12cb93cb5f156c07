// Stand-in for the plan engine's cluster driver: collects the system from the central inventory (homes,
// versions) and the cluster registry that the OLR location file names (nodes, GI home, databases).
package oracle.oplan.db.driver.crs;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import model.SystemInstance;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OUIReplacer;

public class CrsProductDriver {
    private final Map<String, String> skipping = new HashMap<String, String>();
    private final Map<String, String> patching = new HashMap<String, String>();

    public SystemInstance constructSystemInstance() {
        return buildSystemInstance(null, false);
    }

    public SystemInstance buildSystemInstance(List<String> homes) {
        return buildSystemInstance(homes, false);
    }

    /**
     * homes: the homes to collect, null for all; homes that are named are patched though their
     * databases are down ("selected"). localOnly: the GI home of a system that is not a configured
     * cluster, on this node alone, typed as a stand-alone GI home ("siha").
     */
    public SystemInstance buildSystemInstance(List<String> homes, boolean localOnly) {
        Properties inv = OPatchEnv.load(OPatchEnv.getCentralInvLoc(OPatchEnv.getInvPtrLoc()) + File.separator + "inventory.properties");
        Properties olr = OPatchEnv.load(OPatchEnv.getOLRLocation());
        Properties d = new Properties();
        d.setProperty("selected", String.valueOf(homes != null));
        d.setProperty("nodes", localOnly ? inv.getProperty("LOCAL_NODE") : olr.getProperty("nodes", ""));
        StringBuilder dbs = new StringBuilder();
        for (int i = 1, n = 1; inv.getProperty("home." + i) != null; i++) {
            String path = inv.getProperty("home." + i);
            if (homes != null && !contains(homes, path)) {
                continue;
            }
            String key = "home." + n++;
            d.setProperty(key, path);
            d.setProperty(key + ".version", inv.getProperty("home." + i + ".version"));
            d.setProperty(key + ".owner", OUIReplacer.getFileOwnerInfo(path));
            d.setProperty(key + ".type", new File(path).equals(new File(olr.getProperty("crs_home", ""))) ? "crs"
                : localOnly ? "siha" : "rac");
            for (String db : olr.getProperty("databases", "").trim().split("\\s+")) {
                if (!db.isEmpty() && new File(path).equals(new File(olr.getProperty("db." + db + ".home")))) {
                    dbs.append(db).append(' ');
                    for (String field : new String[] { "home", "version", "running", "management" }) {
                        d.setProperty("db." + db + "." + field, olr.getProperty("db." + db + "." + field));
                    }
                    boolean running = Boolean.parseBoolean(olr.getProperty("db." + db + ".running"));
                    (running || homes != null ? patching : skipping).put(db, olr.getProperty("db." + db + ".management") + "ManagedDB");
                }
            }
        }
        d.setProperty("databases", dbs.toString().trim());
        return new SystemInstance(d);
    }

    private static boolean contains(List<String> homes, String path) {
        for (String home : homes) {
            if (new File(home).equals(new File(path))) {
                return true;
            }
        }
        return false;
    }

    /** Databases that are down: name to adminManagedDB or policyManagedDB. */
    public Map<String, String> getDBForSkipping() {
        return skipping;
    }

    public Map<String, String> getDBForPatching() {
        return patching;
    }
}
