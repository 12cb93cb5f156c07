package oracle.opatchauto.gi;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

/**
 * A stand-in host laid out by stubs/make-host in a new temporary folder, and bin/opatchauto run
 * against it as a user runs it.
 */
class StandInHost {
    final Path dir;
    /** The file of the host that holds the cluster registry; it need not exist. */
    String olr = "olr.loc";

    StandInHost() throws Exception {
        dir = Files.createTempDirectory("host");
        run(new ProcessBuilder("stubs/make-host", dir.toString()));
    }

    /** Exit code and output (both streams) of the launcher. */
    static class Run {
        final int code;
        final String out;

        Run(int code, String out) {
            this.code = code;
            this.out = out;
        }
    }

    Run opatchauto(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "bin/opatchauto";
        System.arraycopy(args, 0, cmd, 1, args.length);
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.environment().put("ORACLE_HOME", dir.resolve("grid").toString());
        pb.environment().put("JAVA_OPTS", "-DOPatch.OLR_LOC=" + dir.resolve(olr));
        return run(pb);
    }

    private static Run run(ProcessBuilder pb) throws Exception {
        Process p = pb.redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        return new Run(p.waitFor(), out);
    }

    String path(String name) {
        return dir.resolve(name).toString();
    }

    /** The patch ids that the stand-in patch tool recorded in a home. */
    List<String> patches(String home) throws Exception {
        Path rec = dir.resolve(home).resolve("inventory/patches");
        return Files.exists(rec) ? Files.readAllLines(rec) : Collections.<String>emptyList();
    }

    File sessionFile() throws Exception {
        return dir.resolve("grid/cfgtoollogs/opatchauto/giSessionInfo_" + node() + ".xml").toFile();
    }

    File checkpointDir() throws Exception {
        return dir.resolve("base/opatchauto_" + node()).toFile();
    }

    static String node() throws Exception {
        return java.net.InetAddress.getLocalHost().getHostName().split("\\.")[0].toLowerCase();
    }
}
