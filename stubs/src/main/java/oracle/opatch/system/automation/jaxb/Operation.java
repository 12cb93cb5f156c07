// Stand-in for the plan engine's Operation values.
package oracle.opatch.system.automation.jaxb;

public enum Operation {
    APPLY, ROLLBACK
}
