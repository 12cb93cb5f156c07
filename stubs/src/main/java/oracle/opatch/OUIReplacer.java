// Stand-in for the installer's process helpers: user, file owner and an environment table.
package oracle.opatch;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class OUIReplacer {
    private static final Map<String, String> env = new HashMap<String, String>(System.getenv());

    public static boolean isRootAccess(String oracleHome) {
        return "root".equals(System.getProperty("user.name"));
    }

    public static String getFileOwnerInfo(String path) {
        try {
            return Files.getOwner(Paths.get(path)).getName();
        } catch (Exception e) {
            throw new RuntimeException("Cannot read the owner of \"" + path + "\"", e);
        }
    }

    public static void setEnv(String key, String value) {
        env.put(key, value);
    }

    public static String getEnv(String key) {
        return env.get(key);
    }
}
