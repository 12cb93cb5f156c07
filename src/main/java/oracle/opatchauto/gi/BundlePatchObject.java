/*
 * Describes a patch folder and sorts the sub-patch folders named in its bundle description into
 * one list for the GI homes and one for the DB homes. The constructor does all the reading. The
 * getters then hand out those two lists as files, as new PatchObject wrappers, or together as a
 * PatchPackagesBag. A folder without the description keeps both lists empty.
 */
package oracle.opatchauto.gi;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.opatch.PatchObject;
import oracle.oplan.sdk.patch.PatchPackagesBag;

/**
 * A bundle patch: a folder whose bundle description lists its sub-patch folders, each for the GI
 * homes or for the DB homes:
 * <pre>
 * &lt;bundle&gt;
 *   &lt;subpatch location="20000001" target="gi"/&gt;
 *   &lt;subpatch location="20000002" target="db"/&gt;
 * &lt;/bundle&gt;
 * </pre>
 * A folder without the description is no system patch.
 */
public class BundlePatchObject {
    static final String BUNDLE_XML = "bundle.xml";

    private final File location;
    private final List<File> crsPatches = new ArrayList<File>();
    private final List<File> racPatches = new ArrayList<File>();

    /**
     * Throws when the path is not an existing folder. A folder without the description returns
     * early with empty lists, so callers test isSystemPatch rather than catch an error.
     */
    public BundlePatchObject(String patchLocation) throws Exception {
        location = new File(patchLocation);
        if (!location.isDirectory()) {
            throw new FileNotFoundException("Patch location \"" + patchLocation + "\" does not exist.");
        }
        if (!isSystemPatch()) {
            return;
        }
        NodeList subs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(getBundleXML())
            .getElementsByTagName("subpatch");
        for (int i = 0; i < subs.getLength(); i++) {
            Element sub = (Element) subs.item(i);
            // Each location is taken relative to the bundle folder, e.g. location "20000001" under
            // /stage/bp gives /stage/bp/20000001; whether that folder exists is not checked here.
            File dir = new File(location, sub.getAttribute("location"));
            // The target must be exactly "gi" or "db", case included; any other value, or a
            // missing attribute read as empty text, stops construction.
            if (sub.getAttribute("target").equals("gi")) {
                crsPatches.add(dir);
            } else if (sub.getAttribute("target").equals("db")) {
                racPatches.add(dir);
            } else {
                throw new IllegalArgumentException("Sub-patch \"" + dir + "\" has an unknown target \""
                    + sub.getAttribute("target") + "\".");
            }
        }
    }

    public File getBundleXML() {
        return new File(location, BUNDLE_XML);
    }

    public File getPatchLocation() {
        return location;
    }

    public boolean isSystemPatch() {
        return getBundleXML().isFile();
    }

    public List<File> getCRSPatchList() {
        return crsPatches;
    }

    public List<File> getRACPatchList() {
        return racPatches;
    }

    /**
     * Builds new PatchObject instances from the stored folders on every call.
     */
    public List<PatchObject> getCRSPatches() {
        return patchObjects(crsPatches);
    }

    public List<PatchObject> getRACPatches() {
        return patchObjects(racPatches);
    }

    private static List<PatchObject> patchObjects(List<File> dirs) {
        List<PatchObject> patches = new ArrayList<PatchObject>();
        for (File dir : dirs) {
            patches.add(new PatchObject(dir));
        }
        return patches;
    }

    public PatchPackagesBag getPatchPackagesBag() {
        return new PatchPackagesBag(crsPatches, racPatches);
    }
}
