/*
 * Tests the shell session. Each output line of each command reaches the callback in order on the
 * main thread. Heavy error output neither blocks the session nor reaches the callback. Each test
 * polls the main looper because the lines are posted there.
 */
package com.cylador.jrsen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TerminalTest {
    /** Runs the main looper until the shell has sent as many lines, for three seconds at most. */
    private static void waitForLines(List<String> lines, int count) throws InterruptedException {
        for (int i = 0; i < 60 && lines.size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void linesOfEachCommandComeBackInOrderOnTheMainThread() throws Exception {
        List<String> lines = new ArrayList<>();
        // Lines that arrive off the main thread are marked, so a wrong thread makes the equality
        // check below fail with a visible reason.
        Terminal terminal = Terminal.newSession((t, line) ->
                lines.add(Looper.myLooper() == Looper.getMainLooper() ? line : "off the main thread: " + line));

        // The first command prints two lines and the second one line, so three lines are expected
        // in command order.
        terminal.runCommand("echo one; echo two", "echo three");
        waitForLines(lines, 3);
        terminal.quit();

        assertEquals(Arrays.asList("one", "two", "three"), lines);
    }

    @Test
    public void muchErrorOutputDoesNotStopTheShell() throws Exception {
        List<String> lines = new ArrayList<>();
        Terminal terminal = Terminal.newSession((t, line) -> lines.add(line));

        // Writes 100000 lines to standard error before one line to standard output.
        terminal.runCommand("seq 100000 >&2", "echo done");
        waitForLines(lines, 1);
        terminal.quit();

        // Only the standard-output line reaches the callback, and it does arrive after the error
        // output.
        assertEquals(Arrays.asList("done"), lines);
    }
}
