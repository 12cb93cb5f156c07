// Stand-in for the plan engine's plan: its phases in order.
package oracle.oplan.sdk.exec.api;

import java.util.ArrayList;
import java.util.List;

public class ExecutionPlan {
    private final List<ExecutionPhase> phases = new ArrayList<ExecutionPhase>();

    public List<ExecutionPhase> getExecutionPhase() {
        return phases;
    }
}
