package com.solbenix.savingstrackermobile_v1;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines to log.log in the app's external files dir, each line starting with its time,
 * e.g. "2024-05-01 09:00:00 BackupScheduler: received alarm".
 */
public class FileLogger {
    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final long WEEK_MS = 7L * 24 * 3600 * 1000;

    private static File logFile(Context context) {
        return new File(context.getExternalFilesDir(null) + "/log.log");
    }

    public static synchronized void appendLog(Context context, String tag, String msg) {
        String time = new SimpleDateFormat(TIME_PATTERN, Locale.US).format(new Date());
        try {
            PrintWriter writer = new PrintWriter(new FileWriter(logFile(context), true));
            writer.println(time + " " + tag + ": " + msg);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the lines logged more than a week ago. A line that does not start with a time (the
     * rest of a message that held a line break) goes with the line before it.
     */
    public static synchronized void deleteOldLogs(Context context) {
        File file = logFile(context);
        if (!file.exists()) {
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat(TIME_PATTERN, Locale.US);
        long oldest = System.currentTimeMillis() - WEEK_MS;
        ArrayList<String> kept = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            boolean keep = true;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() >= TIME_PATTERN.length()) {
                    try {
                        keep = format.parse(line.substring(0, TIME_PATTERN.length())).getTime() >= oldest;
                    } catch (ParseException e) {
                        // not a new entry; keep the decision of the line before
                    }
                }
                if (keep) {
                    kept.add(line);
                }
            }
            reader.close();

            PrintWriter writer = new PrintWriter(new FileWriter(file, false));
            for (String l : kept) {
                writer.println(l);
            }
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
