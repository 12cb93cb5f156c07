// Stand-in for the plan engine's version information.
package oracle.oplan.sdk.oplan;

public class OPlan {
    public static String getVersionInfo() {
        return System.getProperty("OPlan.VERSION", "12.1.0.1.0 (stand-in)");
    }
}
