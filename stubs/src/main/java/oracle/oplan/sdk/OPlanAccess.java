// Stand-in for the plan engine's entry: the system, the operation and the patches to plan for.
package oracle.oplan.sdk;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import model.SystemInstance;
import oracle.opatch.system.automation.jaxb.DeploymentSubType;
import oracle.opatch.system.automation.jaxb.DeploymentType;
import oracle.opatch.system.automation.jaxb.Operation;
import oracle.opatch.system.automation.jaxb.Strategy;
import oracle.oplan.sdk.intg.OPlanIntgFactory;
import oracle.oplan.sdk.patch.PatchPackagesBag;
import oracle.osysmodel.validation.Cause;

public class OPlanAccess {
    final SystemInstance system;
    final Operation operation;
    final Map<OPlanAccessOptParamKeys, String> params = new EnumMap<OPlanAccessOptParamKeys, String>(OPlanAccessOptParamKeys.class);
    PatchPackagesBag patches;

    public OPlanAccess(OPlanIntgFactory factory, SystemInstance system, DeploymentType type, DeploymentSubType subType,
                       Operation operation, Strategy strategy, ExecutionMode mode) {
        this.system = system;
        this.operation = operation;
    }

    public void setPatches(PatchPackagesBag bag) {
        patches = bag;
    }

    public void setOptionalParamForPatching(OPlanAccessOptParamKeys key, String value) {
        params.put(key, value);
    }

    public OPlanFacade getOplanFacade() {
        return new OPlanFacade(this);
    }

    public static class ConfigSupportResult {
        private final List<Cause> causes;

        ConfigSupportResult(List<Cause> causes) {
            this.causes = causes;
        }

        public List<Cause> getFailureCauses() {
            return causes;
        }
    }

    public static class ConfigSupportValidationException extends Exception {
        private final ConfigSupportResult result;

        ConfigSupportValidationException(ConfigSupportResult result) {
            this.result = result;
        }

        public ConfigSupportResult getConfigSupportResult() {
            return result;
        }
    }
}
