package oracle.opatchauto.gi;

import java.io.File;

/**
 * Paths and commands that the GI patching code runs.
 */
public class GIStringResource {
    public static final String BIN_PATH = File.separator + "bin";

    public static final String USR_BIN_PATH = File.separator + "usr" + File.separator + "bin";

    /** A home's crsctl, relative to the home. */
    public static final String CRSCTL_COMMAND = "bin" + File.separator + "crsctl";

    /** Written by the home status command, relative to the home. */
    public static final String HOME_STATUS_FILE = ".opatchauto_home_status";

    /** Callers append " -o <home> -s <status file> [-n <node>]". */
    public static final String HOME_STATUS_COMMAND = "bin" + File.separator + "srvctl status home";

    /** Callers append " -db <name>". */
    public static final String DATABASE_STATUS_COMMAND = "bin" + File.separator + "srvctl status database";

    /** Callers append " -db <name> -node <node>". */
    public static final String INSTANCE_STATUS_COMMAND = "bin" + File.separator + "srvctl status instance";
}
