package oracle.opatchauto.gi;

import java.io.File;

/**
 * Checks made before any patching work starts.
 */
public class GIPatchingPrereq {
    /** Ends the run when the plan engine does not answer with its version. */
    public static void checkApplicableForGIPatching(String[] ohList) {
        if (!GIPatchingHelper.isOPlanVersionApplicable()) {
            System.out.println("ERROR: OPatchauto is not applicable to the home(s) " + String.join(", ", ohList)
                + ": the plan engine's version cannot be read.");
            System.exit(OPatchauto.OUI_VERSION_NOTAPPLICABLE_ERROR);
        }
    }

    public static boolean isOHPathOK(String[] ohList) {
        for (String oh : ohList) {
            if (!new File(oh).isDirectory()) {
                throw new RuntimeException("Oracle Home \"" + oh + "\" does not exist.");
            }
        }
        return true;
    }
}
