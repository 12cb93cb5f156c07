// Stand-in for the system model's cluster database.
package model.db_crs;

import java.util.List;

import model.BaseClass;

public class RACDatabase extends BaseClass {
    private final String name, version;
    private final List<RACDBInstance> instances;

    public RACDatabase(String name, String version, List<RACDBInstance> instances) {
        this.name = name;
        this.version = version;
        this.instances = instances;
    }

    public String getDatabaseName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public List<RACDBInstance> getDbInstances() {
        return instances;
    }
}
