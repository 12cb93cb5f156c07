// Stand-in for the plan engine's execution modes.
package oracle.oplan.sdk;

public enum ExecutionMode {
    OPATCH
}
