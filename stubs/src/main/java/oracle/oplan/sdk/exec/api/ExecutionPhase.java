// Stand-in for the plan engine's phase: its steps in order.
package oracle.oplan.sdk.exec.api;

import java.util.ArrayList;
import java.util.List;

public class ExecutionPhase {
    private final List<ExecutionStep> steps = new ArrayList<ExecutionStep>();

    public List<ExecutionStep> getExecutionStep() {
        return steps;
    }
}
