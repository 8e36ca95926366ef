/*
 * Runs real shell commands through ShellUtils.execute and checks its output field: an empty
 * command gives "", stdout and stderr are both captured and joined by a newline with no trailing
 * one, and an unknown command produces some error text.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ShellUtilsTest {
    /** The root check counts su as granted only when running an empty command prints nothing back. */
    @Test
    public void outputIsEmptyOnlyWhenTheShellPrintsNothing() {
        assertEquals("", ShellUtils.execute(new String[] { "" }, false, true).output);
        assertEquals("a\nb", ShellUtils.execute(new String[] { "echo a", "echo b >&2" }, false, true).output);
        assertFalse(ShellUtils.execute(new String[] { "no_such_command_here" }, false, true).output.isEmpty());
    }
}
