// Stand-in for the installer's dotted version, compared field by field.
package oracle.sysman.oii.oiii;

public class OiiiVersion {
    private final String version;

    public OiiiVersion(String version) {
        this.version = version;
    }

    public boolean laterThan(OiiiVersion other) {
        String[] a = version.split("\\."), b = other.version.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    public String getVerString() {
        return version;
    }
}
