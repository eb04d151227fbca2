package com.prilaro.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Tests LoggerUtil.
 */
public class LoggerUtilTest {

    /** The log file of this test run: LoggerUtil opens its file once a run, so all tests share it. */
    public static final File LOG = new File("target", "test-" + ProcessHandle.current().pid() + ".log");

    /** Time stamped lines; debug lines only with debug on; writeError with the stack trace and the end line. */
    @Test
    public void writesLinesIntoTheFile() throws Exception {
        // init may be called again in one run to switch debug on, and the debug line written
        // before that must not appear.
        LoggerUtil.init(LOG.getPath(), false);
        LoggerUtil.debug("debug-off-line");
        LoggerUtil.write("plain-line");
        LoggerUtil.init(LOG.getPath(), true);
        LoggerUtil.debug("debug-on-line");
        LoggerUtil.writeError("error-line", new IllegalStateException("broken"));
        String log = Files.readString(LOG.toPath());
        assertFalse(log.contains("debug-off-line"));
        // A date of two, two and four digits, the time, then three spaces before the text.
        assertTrue(log.matches("(?s).*\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d   plain-line.*"));
        assertTrue(log.contains("debug-on-line"));
        assertTrue(log.matches("(?s).*error-line: \\s+java.lang.IllegalStateException: broken\\s+at com.prilaro.util.LoggerUtilTest.*"
            + "- End Exception -.*"));
    }
}
