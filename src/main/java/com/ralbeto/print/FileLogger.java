/*
 * Sends each message to logcat and, once init has picked a file, appends it to that file with a
 * timestamp; before init, messages reach only logcat. log writes at warning level; error writes at
 * error level and adds the stack trace. File writes are serialized by the class lock.
 */
package com.ralbeto.print;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Журнал принтеров: пишет в logcat и, после init(), в файл print_log.txt в каталоге приложения.
 * Вызывается из классов принтеров без Context.
 */
public class FileLogger {

    private static final String TAG = "PrintLog";
    private static File logFile;

    public static void init(Context context) {
        File dir = context.getExternalFilesDir(null);
        // Uses the app's external files directory when one is available, and the internal files
        // directory otherwise.
        logFile = new File(dir != null ? dir : context.getFilesDir(), "print_log.txt");
    }

    public static void log(String message) {
        Log.w(TAG, message);
        write(message, null);
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
        write("ERROR " + message, t);
    }

    private static synchronized void write(String message, Throwable t) {
        if (logFile == null) return;
        // The file is opened in append mode on each call, so it keeps growing across runs. Any I/O
        // failure is swallowed, so logging never throws to its caller.
        try (PrintWriter w = new PrintWriter(new FileWriter(logFile, true))) {
            w.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + message);
            if (t != null) t.printStackTrace(w);
        } catch (Exception ignored) {}
    }
}
