// Stand-in for the system model's single-instance database (the stand-in host has none).
package model.db_crs;

import model.BaseClass;
import model.common.Host;

public abstract class SIDatabase extends BaseClass {
    public abstract String getDatabaseName();

    public abstract String getInstanceName();

    public abstract Host getHost();

    public abstract String getVersion();
}
