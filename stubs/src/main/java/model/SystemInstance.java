// Stand-in for the system model: the entities of a host description (nodes, homes, databases) that the
// plan engine's driver collects; written to and read back from an XML file.
package model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import model.common.Host;
import model.common.OracleHome;
import model.db_crs.CRSCluster;
import model.db_crs.RACDBInstance;
import model.db_crs.RACDatabase;

public class SystemInstance {
    private final Properties description;
    private final List<BaseClass> entities = new ArrayList<BaseClass>();

    /**
     * nodes=node..., home.N=path with home.N.type, .owner and .version, databases=name... with
     * db.NAME.home, .version, .running and .management, selected=true when the homes were named.
     */
    public SystemInstance(Properties description) {
        this.description = description;
        List<Host> hosts = new ArrayList<Host>();
        for (String node : words("nodes")) {
            hosts.add(new Host(node));
        }
        entities.addAll(hosts);
        CRSCluster cluster = new CRSCluster();
        entities.add(cluster);
        for (int i = 1; description.getProperty("home." + i) != null; i++) {
            String key = "home." + i;
            entities.add(new OracleHome(description.getProperty(key), description.getProperty(key + ".type"),
                description.getProperty(key + ".owner"), hosts, description.getProperty(key + ".version")));
        }
        for (String db : words("databases")) {
            String version = description.getProperty("db." + db + ".version");
            List<RACDBInstance> instances = new ArrayList<RACDBInstance>();
            for (Host host : hosts) {
                instances.add(new RACDBInstance(host, db + (instances.size() + 1), version));
            }
            RACDatabase rac = new RACDatabase(db, version, instances);
            cluster.getDbRAC().add(rac);
            entities.add(rac);
            entities.addAll(instances);
        }
    }

    public String[] words(String key) {
        String value = description.getProperty(key, "").trim();
        return value.isEmpty() ? new String[0] : value.split("\\s+");
    }

    public Properties getDescription() {
        return description;
    }

    public List<BaseClass> getEntities() {
        return entities;
    }

    public <T> List<T> getTargetsOfType(Class<T> type) {
        List<T> targets = new ArrayList<T>();
        for (BaseClass b : entities) {
            if (type.isInstance(b)) {
                targets.add(type.cast(b));
            }
        }
        return targets;
    }

    public void writeFile(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            description.storeToXML(out, "system instance");
        }
    }
}
