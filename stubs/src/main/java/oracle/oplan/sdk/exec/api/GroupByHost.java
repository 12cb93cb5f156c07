// Stand-in for the plan engine's grouping of a phase's steps by host, in the order they come.
package oracle.oplan.sdk.exec.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import model.common.Host;

public class GroupByHost {
    private final Map<String, HostGroup> groups = new LinkedHashMap<String, HostGroup>();

    public static GroupByHost getInstance(ExecutionPhase phase) {
        GroupByHost g = new GroupByHost();
        for (ExecutionStep step : phase.getExecutionStep()) {
            g.groups.computeIfAbsent(step.getHost().getHostName(), n -> new HostGroup(step.getHost())).steps.add(step);
        }
        return g;
    }

    public List<HostGroup> getHostGrouping() {
        return new ArrayList<HostGroup>(groups.values());
    }

    public static class HostGroup {
        private final Host host;
        private final List<ExecutionStep> steps = new ArrayList<ExecutionStep>();

        HostGroup(Host host) {
            this.host = host;
        }

        public Host getHost() {
            return host;
        }

        public List<ExecutionStep> getExecSteps() {
            return steps;
        }
    }
}
