// Stand-in for the installer's record of one Oracle home.
package oracle.opatch;

import java.util.Properties;

public class OUIOracleHomeInfo {
    private final Properties inv;
    private final int index;

    OUIOracleHomeInfo(Properties inv, int index) {
        this.inv = inv;
        this.index = index;
    }

    public String getLocation() {
        return inv.getProperty("home." + index);
    }

    String getVersion() {
        return inv.getProperty("home." + index + ".version");
    }

    public String getPropertyValue(String name) {
        return inv.getProperty(name);
    }

    public String getLocalNode() {
        return inv.getProperty("LOCAL_NODE");
    }
}
