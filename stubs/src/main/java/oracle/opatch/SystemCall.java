// Stand-in for the patch tool's command runner: runs commands on this machine for real.
package oracle.opatch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;

public class SystemCall {
    public static class ExecReturn {
        private final int code;
        private final String out;

        ExecReturn(int code, String out) {
            this.code = code;
            this.out = out;
        }

        public boolean isOK() {
            return code == 0;
        }

        public String getNormalMessage() {
            return out;
        }
    }

    public static ExecReturn runtimeExec(String command) {
        return run(Arrays.asList(command.trim().split("\\s+")));
    }

    public static ExecReturn process(String command, String user) {
        return run(user == null ? Arrays.asList("sh", "-c", command) : Arrays.asList("su", user, "-m", "-c", command));
    }

    /** True when the cluster stack of the grid home answers as up for the node. */
    public static boolean isClusterwareUp(String gridHome, String node) {
        return runtimeExec(gridHome + File.separator + "bin" + File.separator + "crsctl check crs -n " + node).isOK();
    }

    public static boolean chownRecurse(String dir, String owner, String group) {
        return run(Arrays.asList("chown", "-R", owner + ":" + group, dir)).isOK();
    }

    private static ExecReturn run(List<String> cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            p.getInputStream().transferTo(out);
            return new ExecReturn(p.waitFor(), out.toString());
        } catch (Exception e) {
            return new ExecReturn(-1, String.valueOf(e.getMessage()));
        }
    }
}
