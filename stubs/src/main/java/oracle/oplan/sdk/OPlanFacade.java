// Stand-in for the plan engine: a plain plan. For each home that a sub-patch is for and that is not
// skipped (a DB home whose databases are all down, unless the homes were selected), on each of its
// nodes, the stand-in patch tool's commands as the home's owner; a GI home's stack is stopped and
// restarted around them as root.
package oracle.oplan.sdk;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import model.common.Host;
import model.common.OracleHome;
import oracle.opatch.system.automation.jaxb.Operation;
import oracle.oplan.sdk.exec.api.ExecutionPhase;
import oracle.oplan.sdk.exec.api.ExecutionPlan;
import oracle.oplan.sdk.exec.api.ExecutionStep;
import oracle.osysmodel.validation.Cause;

public class OPlanFacade {
    private final OPlanAccess access;
    private final Properties env = new Properties();

    OPlanFacade(OPlanAccess access) {
        this.access = access;
    }

    public void setOPlanEnvProperty(String key, String value) {
        env.setProperty(key, value);
    }

    /** Home path to "skipped" or "applicable". */
    public Map<String, String> getPatchingStatusOfOracleHome() {
        Map<String, String> status = new HashMap<String, String>();
        Properties d = access.system.getDescription();
        boolean selected = Boolean.parseBoolean(d.getProperty("selected"));
        for (OracleHome home : access.system.getTargetsOfType(OracleHome.class)) {
            boolean hasDb = false, running = false;
            for (String db : access.system.words("databases")) {
                if (new File(home.getPath()).equals(new File(d.getProperty("db." + db + ".home")))) {
                    hasDb = true;
                    running |= Boolean.parseBoolean(d.getProperty("db." + db + ".running"));
                }
            }
            status.put(home.getPath(), hasDb && !running && !selected ? "skipped" : "applicable");
        }
        return status;
    }

    public ExecutionPlan generateExecutionPlan() throws OPlanAccess.ConfigSupportValidationException {
        ExecutionPlan plan = new ExecutionPlan();
        Map<String, String> status = getPatchingStatusOfOracleHome();
        String ptr = env.getProperty("invPtrLoc") == null ? "" : " -invPtrLoc " + env.getProperty("invPtrLoc");
        for (OracleHome home : access.system.getTargetsOfType(OracleHome.class)) {
            boolean gi = home.getHomeType().equals("crs") || home.getHomeType().equals("siha");
            List<File> patches = gi ? access.patches.gi : access.patches.db;
            if (patches.isEmpty() || status.get(home.getPath()).equals("skipped")) {
                continue;
            }
            String opatch = home.getPath() + "/OPatch/opatch";
            String rootcrs = home.getPath() + "/crs/install/rootcrs.pl";
            ExecutionPhase phase = new ExecutionPhase();
            for (Host host : home.getHosts()) {
                if (gi) {
                    phase.getExecutionStep().add(new ExecutionStep(host, "root", home, "stop stack", rootcrs + " -unlock"));
                }
                ExecutionStep step = new ExecutionStep(host, home.getOwner(), home, access.operation.toString().toLowerCase());
                for (File patch : patches) {
                    step.getCommand().add(new ExecutionStep.Command(access.operation == Operation.APPLY
                        ? opatch + " napply -oh " + home.getPath() + " -local " + patch.getPath() + ptr
                        : opatch + " nrollback -oh " + home.getPath() + " -local -id " + patch.getName() + ptr));
                }
                phase.getExecutionStep().add(step);
                if (gi) {
                    phase.getExecutionStep().add(new ExecutionStep(host, "root", home, "start stack", rootcrs + " -patch"));
                }
            }
            plan.getExecutionPhase().add(phase);
        }
        if (plan.getExecutionPhase().isEmpty()) {
            throw new OPlanAccess.ConfigSupportValidationException(new OPlanAccess.ConfigSupportResult(
                Collections.singletonList(new Cause("No home of this system is a target of the given patches."))));
        }
        return plan;
    }
}
