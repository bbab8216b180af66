// Stand-in for com.bosphere.filelogger (Android-FileLogger), not served by Maven here.
package com.bosphere.filelogger;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Settings of {@link FL}: the lowest level logged, and whether and where lines go to a file.
 */
public class FLConfig {

    final int minLevel;
    final boolean logToFile;
    final File dir;
    final FileFormatter formatter;
    final int retentionPolicy;

    FLConfig(Builder builder) {
        minLevel = builder.minLevel;
        logToFile = builder.logToFile;
        dir = builder.dir;
        formatter = builder.formatter;
        retentionPolicy = builder.retentionPolicy;
    }

    public static class Builder {
        private int minLevel = Log.VERBOSE;
        private boolean logToFile;
        private File dir;
        private FileFormatter formatter;
        // 0: old log files are never removed (the library's RetentionPolicy.NONE), the only policy used here.
        private int retentionPolicy;

        public Builder(Context context) {
            // The library reads defaults from the context; every setting used here is given explicitly.
        }

        /** Lowest android.util.Log level that is logged (0 logs everything). */
        public Builder minLevel(int minLevel) {
            this.minLevel = minLevel;
            return this;
        }

        public Builder logToFile(boolean logToFile) {
            this.logToFile = logToFile;
            return this;
        }

        /** Folder the log files are written in; it is made when the first line is written. */
        public Builder dir(File dir) {
            this.dir = dir;
            return this;
        }

        public Builder formatter(FileFormatter formatter) {
            this.formatter = formatter;
            return this;
        }

        /**
         * The policy is only stored, and FL never removes a log file here. The library trims old
         * files under its file-count or total-size policies.
         */
        public Builder retentionPolicy(int retentionPolicy) {
            this.retentionPolicy = retentionPolicy;
            return this;
        }

        public FLConfig build() {
            if (logToFile && (dir == null || formatter == null)) {
                throw new IllegalStateException("logToFile needs dir and formatter");
            }
            return new FLConfig(this);
        }
    }
}
