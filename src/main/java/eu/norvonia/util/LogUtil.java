/*
 * The shared instance must be given a Context through init before appendLog is called; each
 * appendLog call opens the file in append mode, writes one line and closes the file again.
 */
package eu.norvonia.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends time-stamped lines to a log file in the app's files directory.
 */
public class LogUtil {
    public static final LogUtil sharedInstance = new LogUtil();

    private File logFile;

    public void init(Context context) {
        logFile = new File(context.getFilesDir(), "norvonia.log");
    }

    /**
     * synchronized so that lines from different threads do not interleave; a failed write is only
     * reported to logcat.
     */
    public synchronized void appendLog(String text) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(time + " " + text + "\n");
        } catch (IOException e) {
            Log.e("LogUtil", "Could not write log", e);
        }
    }
}
