// Stand-in for the installer's top-level component of a home.
package oracle.opatch;

public class InstalledComponent {
    private final String version;

    InstalledComponent(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
