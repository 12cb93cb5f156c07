// Stand-in for the plan engine's DeploymentType values.
package oracle.opatch.system.automation.jaxb;

public enum DeploymentType {
    IN_PLACE
}
