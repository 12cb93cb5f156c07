// Stand-in for the system model's instance of a cluster database.
package model.db_crs;

import model.BaseClass;
import model.common.Host;

public class RACDBInstance extends BaseClass {
    private final Host host;
    private final String name, version;

    public RACDBInstance(Host host, String name, String version) {
        this.host = host;
        this.name = name;
        this.version = version;
    }

    public Host getHost() {
        return host;
    }

    public String getInstanceName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
