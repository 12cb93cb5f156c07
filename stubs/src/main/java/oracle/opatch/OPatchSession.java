// Stand-in for the patch tool's session kinds.
package oracle.opatch;

public enum OPatchSession {
    APPLY
}
