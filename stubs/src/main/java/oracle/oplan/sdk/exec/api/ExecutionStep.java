// Stand-in for the plan engine's step: commands that one user runs on one host for one home.
package oracle.oplan.sdk.exec.api;

import java.util.ArrayList;
import java.util.List;

import model.BaseClass;
import model.common.Host;
import model.common.OracleHome;

public class ExecutionStep {
    private final Host host;
    private final User user;
    private final OracleHome home;
    private final String action;
    private final List<Command> commands = new ArrayList<Command>();

    public ExecutionStep(Host host, String user, OracleHome home, String action, String... commands) {
        this.host = host;
        this.user = new User(user);
        this.home = home;
        this.action = action;
        for (String command : commands) {
            this.commands.add(new Command(command));
        }
    }

    public List<Command> getCommand() {
        return commands;
    }

    public Host getHost() {
        return host;
    }

    public User getUser() {
        return user;
    }

    public OracleHome getRunsOnOracleHome() {
        return home;
    }

    public BaseClass getActsOnTarget() {
        return home;
    }

    public String getAutomationAction() {
        return action;
    }

    public static class User {
        private final String value;

        User(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static class Command {
        private final String value;

        public Command(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public CommandType getType() {
            return CommandType.SHELL;
        }
    }

    public enum CommandType {
        SHELL;

        public boolean isNonShellPrompt() {
            return false;
        }

        /** The shell prompt of the step's user. */
        public String getPrompt(ExecutionStep step) {
            return "root".equals(step.getUser().getValue()) ? "#" : "$";
        }
    }
}
