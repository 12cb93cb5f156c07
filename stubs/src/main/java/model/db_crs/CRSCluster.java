// Stand-in for the system model's cluster.
package model.db_crs;

import java.util.ArrayList;
import java.util.List;

import model.BaseClass;

public class CRSCluster extends BaseClass {
    private final List<RACDatabase> rac = new ArrayList<RACDatabase>();
    private final List<SIDatabase> si = new ArrayList<SIDatabase>();

    public List<RACDatabase> getDbRAC() {
        return rac;
    }

    public List<SIDatabase> getDbSI() {
        return si;
    }
}
