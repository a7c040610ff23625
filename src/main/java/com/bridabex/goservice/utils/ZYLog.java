/*
 * Sends app log messages to Android logcat under fixed tags and also appends INFO-level ones to a
 * log file whose path comes from FileCenter for the current date. Each public method builds one
 * line of text and passes it to logLine with a level code. logLine picks the matching Log call,
 * and for INFO it also calls appendLog. appendLog creates the file if needed, writes the headers
 * from ExtensionsKt.getLogHeaders only on creation, and prefixes each entry with a timestamp and
 * the thread id.
 */
package com.bridabex.goservice.utils;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ZYLog {

    private static final String TAG = "FR-Log";
    /**
     * Shared by every log call and guarded by a synchronized block in log; the pattern gives day,
     * short month, year and a 12-hour time with an AM/PM marker.
     */
    private static SimpleDateFormat zylogDateFormatter = new SimpleDateFormat("dd, MMM yyyy 'at' hh:mm aaa", Locale.US);
    /**
     * Level codes are used only inside logLine to choose the Log method and whether the line also
     * goes to the file.
     */
    private static final int INFO = 0;
    private static final int VERBOSE = 1;
    private static final int ERROR = 2;
    private static final int DEBUG = 3;

    /**
     * message is a format pattern only when args are given, so text with a bare '%' logs as is.
     */
    private static String format(String message, Object... args) {
        return args.length == 0 ? message : String.format(message, args);
    }

    public static void log(String message, Object... args) {
        String timeStamp;
        // SimpleDateFormat is not thread-safe, and log is called from several threads.
        synchronized (zylogDateFormatter) {
            timeStamp = zylogDateFormatter.format(new Date());
        }
        // The logcat line and the file line get the same text: the message, then "Time: " and the
        // stamp, then a dashed separator line.
        logLine(INFO, TAG, format(message, args)+"\nTime: "+timeStamp+ "\n----------");
    }

   public static void logApiDetails(String message, Object... args) {
       // API details are logged at VERBOSE, so they appear in logcat but are never written to the
       // file.
       logLine(VERBOSE, "FR-API", format(message, args));
   }

    public static void logScreen(String screenName) {
        // The name is inserted through %s rather than used as a pattern, so a '%' inside it prints
        // as is.
        logLine(INFO, "FR-Screen", String.format("%s Screen Appeared", screenName));

    }

    public static void logButtonClick(String buttonName) {
        logLine(INFO, "FR-Button-Click", String.format("%s Button Clicked", buttonName));
    }

    public static void logSelection(String selectedItem) {
        logLine(INFO, "FR-Selected", String.format("%s Selected", selectedItem));
    }

    public static void logAction(String action) {
        logLine(INFO, "FR-Action", String.format("%s Action Performed", action));
    }

    public static void verbose(String message, Object... args) {
        logLine(VERBOSE, TAG, format(message, args));
    }

    public static void error(String message, Object... args) {
        logLine(ERROR, TAG, format(message, args));
    }

    public static void debug(String message, Object... args) {
        logLine(DEBUG, TAG, format(message, args));
    }

    // Only INFO lines are also written to the daily log file.
    private static void logLine(int level, String tag, String line) {
        // DEBUG is the last case, so it needs no break; a level outside 0 to 3 logs nothing.
        switch (level) {
            case INFO:
                Log.i(tag, line);
                appendLog(line);
                break;
            case VERBOSE:
                Log.v(tag, line);

                break;
            case ERROR:
                Log.e(tag, line);
                break;
            case DEBUG:
                Log.d(tag, line);

        }
    }

    private static String logNameForToday() {

        Date date = new Date();
        // A new FileCenter is created on each call and given the current date, so the file path is
        // worked out again for every INFO line.
        FileCenter fileCenter = new FileCenter();

        return fileCenter.logsFilePathWithDate(date);
    }

    private static void appendLog(String text) {
        File logFile = null;
        try {
            logFile = new File(logNameForToday());
            // Headers are written only when the file has just been created.
            boolean createFile = false;
            if (!logFile.exists()) {
                createFile = true;
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    Log.e(TAG, String.format("FAILURE: Unable to create logFile: %s", logFile.getAbsolutePath()));
                    createFile = false;
                }
            }

            // The file is opened in append mode and closed by try-with-resources after each entry,
            // which flushes every line to disk.
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
                // Created per call, so this formatter is not shared between threads; kk is the
                // hour from 1 to 24, SSS is milliseconds and Z is the zone offset.
                String timestamp = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss:SSSZ", Locale.US).format(new Date());
                // With no headers the format begins with an empty string and a newline, so each
                // entry reads "\n<timestamp> [<thread id>] <text>" followed by a line break.
                buf.append(String.format("%s\n%s [%s] %s", createFile ? ExtensionsKt.getLogHeaders() : "", timestamp, String.valueOf(Thread.currentThread().getId()), text));
                buf.newLine();
            }
        } catch (IOException e) {
            Log.e(TAG, String.format("FAILURE: Unable to append data to file: %s", logFile.getAbsolutePath()));
        } catch (NullPointerException e) {
            Log.e(TAG, "Write Permission has not been granted yet or has been denied by the user. Logging has not been saved");
        }
    }
}
