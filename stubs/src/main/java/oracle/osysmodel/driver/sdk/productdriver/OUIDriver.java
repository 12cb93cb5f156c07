// Stand-in for the system model's installer driver: the owner of a file, read for real.
package oracle.osysmodel.driver.sdk.productdriver;

import java.io.File;

import oracle.opatch.OUIReplacer;

public class OUIDriver {
    public static String checkFileOwner(File file) {
        return OUIReplacer.getFileOwnerInfo(file.getPath());
    }
}
