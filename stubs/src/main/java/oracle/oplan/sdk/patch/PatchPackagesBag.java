// Stand-in for the plan engine's patches: the sub-patch folders for GI homes and for DB homes.
package oracle.oplan.sdk.patch;

import java.io.File;
import java.util.List;

public class PatchPackagesBag {
    public final List<File> gi;
    public final List<File> db;

    public PatchPackagesBag(List<File> gi, List<File> db) {
        this.gi = gi;
        this.db = db;
    }
}
