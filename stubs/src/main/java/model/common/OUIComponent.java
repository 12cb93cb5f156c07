// Stand-in for the system model's installed component.
package model.common;

public class OUIComponent {
    private final String version;

    public OUIComponent(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
