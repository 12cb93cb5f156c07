// Stand-in for the patch tool's patch: a patch folder.
package oracle.opatch;

import java.io.File;

public class PatchObject {
    private final File location;

    public PatchObject(File location) {
        this.location = location;
    }

    public String getPatchLocation() {
        return location.getPath();
    }
}
