/*
 * Checks that a session can go ahead: a patch location is given, the patch is a bundle with all
 * its sub-patch folders on disk, every -oh home is among the session's GI and DB homes, and the GI
 * home's patch storage exists. Each check throws the exception type of its phase and returns
 * nothing on success.
 */
package oracle.opatchauto.gi;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import model.common.OracleHome;
import oracle.opatch.PatchObject;
import oracle.osysmodel.driver.sdk.productdriver.OUIDriver;

/**
 * Checks of a session's parameters, patch and targets.
 */
public class GISessionValidator {
    public static void validateParams(GIPatchingSessionInfo info) throws PatchCollectionException {
        if (info.PATCH_LOCN == null) {
            throw new PatchCollectionException("No patch location is given for \"" + GICmdLineOpt.getSession() + "\".");
        }
    }

    /** The GI home's patch storage must exist; it is made as the home's owner when it does not. */
    public static void checkPatchStorage(GIPatchingSessionInfo info) throws CommandFailureException {
        String patchStorage = info.GRID_HOME + File.separator + ".patch_storage";
        // The storage is made as whoever owns the grid home's oraInst.loc file.
        String owner = OUIDriver.checkFileOwner(new File(info.GRID_HOME, "oraInst.loc"));
        if (!GIPatchingHelper.mkdirs(patchStorage, owner)) {
            throw new CommandFailureException("Failed to create the patch storage \"" + patchStorage + "\" as \"" + owner + "\".");
        }
    }

    /** Each home given with -oh must be one that this session patches. */
    public static void validateConfigData(GIPatchingSessionInfo info) throws ConfigCollectionException {
        List<OracleHome> homes = new ArrayList<OracleHome>(info.getSessionCrsHomes());
        homes.addAll(info.getSessionRacHomes());
        for (String home : info.HOME_LIST) {
            boolean found = false;
            for (OracleHome oh : homes) {
                // Paths compare as java.io.File names, not canonical paths, so a symbolic link or
                // ".." to the same folder does not match.
                found |= new File(oh.getPath()).equals(new File(home));
            }
            if (!found) {
                // The RuntimeException only carries the text; ConfigCollectionException takes over
                // its message.
                throw new ConfigCollectionException(new RuntimeException("Oracle Home \"" + home + "\" is not patchable in this session."));
            }
        }
    }

    public static void isPatchASystemPatch(GIPatchingSessionInfo info) throws PatchCollectionException {
        if (!info.isSystemPatch()) {
            throw new PatchCollectionException("\"" + info.PATCH_LOCN + "\" is not a bundle patch: it has no \""
                + BundlePatchObject.BUNDLE_XML + "\".");
        }
    }

    /** Every sub-patch of the bundle must still be there; message collects the missing ones. */
    public static void validatePatchData(GIPatchingSessionInfo info, StringBuilder message) throws PatchCollectionException {
        // Only existence as a folder is checked, not what the folder holds.
        List<PatchObject> patches = new ArrayList<PatchObject>(info.getCRSPatches());
        patches.addAll(info.getRACPatches());
        for (PatchObject p : patches) {
            if (!new File(p.getPatchLocation()).isDirectory()) {
                message.append("Patch \"").append(p.getPatchLocation()).append("\" does not exist.\n");
            }
        }
        // Throws whenever the builder is non-empty, including text the caller put in before; trim
        // drops the final newline.
        if (message.length() > 0) {
            throw new PatchCollectionException(message.toString().trim());
        }
    }
}
