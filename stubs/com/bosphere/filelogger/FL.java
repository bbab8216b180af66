// Stand-in for com.bosphere.filelogger (Android-FileLogger), not served by Maven here.
package com.bosphere.filelogger;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * Logs to logcat and, when the configuration asks for it, appends each line, shaped by the
 * configured {@link FileFormatter}, to the file it names in the configured folder. Nothing is
 * logged before {@link #init(FLConfig)} and {@link #setEnabled(boolean)}.
 * A message is formatted with String.format only when arguments are given.
 */
public final class FL {

    private static final String DEFAULT_TAG = "FL";
    private static final Object FILE_LOCK = new Object();

    private static volatile FLConfig config;
    private static volatile boolean enabled;

    private FL() {
    }

    public static void init(FLConfig flConfig) {
        config = flConfig;
    }

    public static void setEnabled(boolean enable) {
        if (enable && config == null) {
            throw new IllegalStateException("FL.init(FLConfig) must be called before FL.setEnabled(true)");
        }
        enabled = enable;
    }

    public static void v(String fmt, Object... args) {
        log(Log.VERBOSE, null, fmt, args);
    }

    public static void v(String tag, String fmt, Object... args) {
        log(Log.VERBOSE, tag, fmt, args);
    }

    public static void d(String fmt, Object... args) {
        log(Log.DEBUG, null, fmt, args);
    }

    public static void d(String tag, String fmt, Object... args) {
        log(Log.DEBUG, tag, fmt, args);
    }

    public static void i(String fmt, Object... args) {
        log(Log.INFO, null, fmt, args);
    }

    public static void i(String tag, String fmt, Object... args) {
        log(Log.INFO, tag, fmt, args);
    }

    public static void w(String fmt, Object... args) {
        log(Log.WARN, null, fmt, args);
    }

    public static void w(String tag, String fmt, Object... args) {
        log(Log.WARN, tag, fmt, args);
    }

    public static void e(String fmt, Object... args) {
        log(Log.ERROR, null, fmt, args);
    }

    public static void e(String tag, String fmt, Object... args) {
        log(Log.ERROR, tag, fmt, args);
    }

    private static void log(int level, String tag, String fmt, Object... args) {
        FLConfig cfg = config;
        if (!enabled || cfg == null || level < cfg.minLevel) {
            return;
        }
        // A call without a tag always logs under "FL", and logcat output always goes through
        // Log.println. The library's FLConfig.Builder takes a default tag and a custom logger as
        // settings, which this stub lacks.
        String logTag = tag != null ? tag : DEFAULT_TAG;
        String msg = format(fmt, args);
        Log.println(level, logTag, msg);
        if (cfg.logToFile) {
            writeLine(cfg, levelName(level), logTag, msg);
        }
    }

    private static String format(String fmt, Object... args) {
        if (args == null || args.length == 0) {
            return String.valueOf(fmt);
        }
        try {
            return String.format(fmt, args);
        } catch (IllegalFormatException | NullPointerException e) {
            // A bad format must not break the caller: the line keeps the text and the arguments.
            return fmt + " " + Arrays.toString(args);
        }
    }

    private static String levelName(int level) {
        switch (level) {
            case Log.VERBOSE:
                return "V";
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            default:
                return "E";
        }
    }

    /**
     * The file is opened for each line, so a file deleted or cut by the app (LogFile) is simply
     * made again by the next line.
     */
    private static void writeLine(FLConfig cfg, String levelName, String tag, String msg) {
        long now = System.currentTimeMillis();
        String line = cfg.formatter.formatLine(now, levelName, tag, msg);
        File file = new File(cfg.dir, cfg.formatter.formatFileName(now));
        synchronized (FILE_LOCK) {
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                return;
            }
            try (Writer writer = new FileWriter(file, true)) {
                writer.write(line);
                writer.write('\n');
            } catch (IOException e) {
                Log.w(DEFAULT_TAG, "Cannot write the log file " + file + ": " + e.getMessage());
            }
        }
    }
}
