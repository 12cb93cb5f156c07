// Stand-in for the system model's host.
package model.common;

import model.BaseClass;

public class Host extends BaseClass {
    private final String name;

    public Host(String name) {
        this.name = name;
    }

    public String getHostName() {
        return name;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public String getNodeName() {
        return name;
    }
}
