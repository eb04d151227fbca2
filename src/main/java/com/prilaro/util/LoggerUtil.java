/*
 * Keeps one process-wide static log: until init succeeds, messages go to standard output, and
 * afterwards they are appended to the named file. Repeat init calls only update the debug flag
 * that debug checks before passing to write. Both write and writeError stamp each entry with the
 * current time and flush it, printing and swallowing any IOException instead of passing it to
 * callers.
 */
package com.prilaro.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;

public class LoggerUtil {
	/**
	 * Set only after the file opens, so a failed init leaves it false and can be retried.
	 */
	private static boolean initialized = false;
    private static final SimpleDateFormat logDate = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss");
    private static final String newline = System.getProperty("line.separator");
    
    /**
     * Default target, so logging before init still reaches standard output.
     */
    private static Writer log = new PrintWriter(System.out);
    private static boolean isDebugEnabled = false;
    
    private LoggerUtil() {
    }
    
    public static void init(String logFileName) throws Exception {
    	init(logFileName, false);
    }
    
    public static void init(String logFileName, boolean debugEnabled) throws Exception {
    	if (!initialized) {
		    try {
				// The true flag appends, keeping earlier log content.
				log = new FileWriter(logFileName, true);

				initialized = true;
			} catch (Exception e) {
				// On failure the previous writer stays in place.
				throw new Exception("Couldn't create log file (" + logFileName + "). Reason: " + e.toString());
			}
    	}
    	// Runs on every call, even when already initialized, so a later init can toggle debug
    	// output.
    	isDebugEnabled = debugEnabled;
    }
    
    public static void debug(String message) {
    	if (isDebugEnabled())
    		write(message);
    } 
    
    public static void write(String message) {
        try {
            if (log != null) {
                // Each entry line is timestamp, three spaces, message, then the platform line
                // separator.
                log.write(logDate.format(new java.util.Date()));
                log.write("   ");
                log.write(message);
                log.write(newline);
                log.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void writeError(String message, Throwable t) {
        try {
            if (log != null) {
                log.write(newline);
                log.write(logDate.format(new java.util.Date()));
                log.write("   ");
                log.write(message + ": ");
                log.write(newline);

                try {
                    // The stack trace goes through a PrintWriter over the same writer; if that
                    // throws, a fallback note is written instead.
                    t.printStackTrace(new PrintWriter(log));
                } catch (Throwable stackTraceEx) {
                    log.write(newline);
                    log.write("\tNo additional information avaliable");
                    log.write(newline);
                }

                log.write("=============================- End Exception -==================================");
                log.write(newline);
                log.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public static boolean isDebugEnabled() {
    	return isDebugEnabled;
    }
}
