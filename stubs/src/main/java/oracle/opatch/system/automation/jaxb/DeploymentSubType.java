// Stand-in for the plan engine's DeploymentSubType values.
package oracle.opatch.system.automation.jaxb;

public enum DeploymentSubType {
    ROLLING_UPGRADE
}
