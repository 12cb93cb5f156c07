// Stand-in for the plan engine's Strategy values.
package oracle.opatch.system.automation.jaxb;

public enum Strategy {
    MANUAL
}
