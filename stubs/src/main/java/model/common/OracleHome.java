// Stand-in for the system model's Oracle home.
package model.common;

import java.util.Collections;
import java.util.List;

import model.BaseClass;

public class OracleHome extends BaseClass {
    private final String path, homeType, owner;
    private final List<Host> hosts;
    private final List<OUIComponent> topLevel;

    public OracleHome(String path, String homeType, String owner, List<Host> hosts, String version) {
        this.path = path;
        this.homeType = homeType;
        this.owner = owner;
        this.hosts = hosts;
        this.topLevel = Collections.singletonList(new OUIComponent(version));
    }

    public String getPath() {
        return path;
    }

    /** crs, siha, rac or sidb */
    public String getHomeType() {
        return homeType;
    }

    public String getOwner() {
        return owner;
    }

    public List<Host> getHosts() {
        return hosts;
    }

    public boolean getIsShared() {
        return false;
    }

    public List<OUIComponent> getTopLevelOUI() {
        return topLevel;
    }
}
