// Stand-in for com.bosphere.filelogger (Android-FileLogger), not served by Maven here.
package com.bosphere.filelogger;

/**
 * Turns one log call into the line written to the log file, and names the file a line goes to.
 */
public interface FileFormatter {

    String formatLine(long timeInMillis, String levelName, String tag, String msg);

    String formatFileName(long timeInMillis);
}
