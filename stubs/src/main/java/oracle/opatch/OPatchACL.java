// Stand-in for the patch tool's access layer: calls a static method of OLogger by name.
package oracle.opatch;

import java.lang.reflect.Method;

import oracle.opatch.opatchlogger.OLogger;

public class OPatchACL {
    public static Object invokeOLogger(Object caller, String method, Object[] args) {
        try {
            for (Method m : OLogger.class.getMethods()) {
                if (m.getName().equals(method)) {
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(method);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
