// Stand-in for the plan engine's optional parameter keys.
package oracle.oplan.sdk;

public enum OPlanAccessOptParamKeys {
    opatchCustomLogDir, rootCrsPlTempLoc
}
