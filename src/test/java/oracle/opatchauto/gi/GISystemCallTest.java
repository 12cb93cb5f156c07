/*
 * Checks that runtimeExec feeds its input to the command and ends it with a line end: cat returns
 * "one\ntwo" as "one\ntwo\n" with code 0, and the timeout fails the test rather than waiting on
 * cat.
 */
package oracle.opatchauto.gi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The command runner of the execution.
 */
public class GISystemCallTest {
    @Test(timeout = 20000)
    public void theInputGivenReachesTheCommandWithItsEnd() {
        GISystemCall.ExecReturn ret = GISystemCall.runtimeExec(new String[] { "cat" }, null, null, "one\ntwo", false);
        assertEquals(0, ret.getReturnCode());
        assertEquals("one\ntwo\n", ret.getNormalMessage());
    }
}
