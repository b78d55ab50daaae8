/*
 * Keeps the automatic backup schedule. The chosen mode is stored as an English name in the
 * backupScheduleMode file under the app's external files directory, and scheduleNextBackup turns
 * it into an AlarmManager broadcast with request code 0 and writes the trigger time to
 * nextBackupMs. When the alarm fires, Receiver starts and binds BackupService, takes its
 * BackupManager and runs onReceiveBackup or onReceiveTest. Both go through backupAndNotify, which
 * makes a local backup, syncs it to remote, shows a notification and then finishes the receiver's
 * pending result on a new thread. Test alarms use request code 1, so they are kept apart from the
 * regular alarm.
 */
package com.solbenix.savingstrackermobile_v1.backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;

import common.notification.helper.NotificationHelper;

import com.solbenix.androidutil.Callback;
import com.solbenix.androidutil.DateUtil;
import com.solbenix.savingstrackermobile_v1.FileLogger;
import com.solbenix.savingstrackermobile_v1.StApp;
import com.solbenix.savingstrackermobile_v1.backup.service.BackupManager;
import com.solbenix.savingstrackermobile_v1.backup.service.BackupService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BackupScheduler {

    public static String logTag = "BckpSchdlr";

    /** modes available */
    public static SparseArray<String> modeNamesIndonesian =
        new SparseArray<String>() {{
            // Keys are the mode numbers used throughout this class. These names appear in
            // notifications, and ModeSelectionListener matches them against the selected item's
            // text.
            put(0, "manual");
            put(1, "harian");
            put(2, "mingguan");
            put(3, "bulanan");
        }};

    /**
     * setMode writes these names to the config file and modeFromName reads them back, so they must
     * stay unique and unchanged for saved files to load.
     */
    public static SparseArray<String> modeNamesEnglish =
        new SparseArray<String>() {{
            put(0, "MANUAL");
            put(1, "DAILY");
            put(2, "WEEKLY");
            put(3, "MONTHLY");
        }};

    /** @return key of <code>modeName</code> in modeNamesEnglish, -1 if not found */
    public static int modeFromName(String modeName) {
        // This scans by value. For example, "WEEKLY" returns 2, while "mingguan" or a lower-case
        // "weekly" return -1, because only modeNamesEnglish is searched and equals is case
        // sensitive.
        for (int i = 0; i < modeNamesEnglish.size(); i++) {
            if (modeNamesEnglish.valueAt(i).equals(modeName)) {
                return modeNamesEnglish.keyAt(i);
            }
        }

        return -1;
    }

    /**
     * Cached schedule mode. It is 0 until loadMode or setMode sets it, and getMode returns this
     * cached value without reading the file.
     */
    int mode;

    /** context used for alarms and files */
    Context context;

    public BackupScheduler(Context context) {
        this.context = context;
    }

    /** alarm receiver that runs the scheduled or test backup through the backup service */
    public static class Receiver extends BroadcastReceiver {

        public static Callback notifier;

        @Override
        public void onReceive(
            Context context, Intent intent) {
            FileLogger.appendLog(context, logTag,
                "received alarm");

            final boolean isTest = intent.getBooleanExtra("isTest", false);

            // goAsync keeps the broadcast alive after onReceive returns. backupAndNotify finishes
            // this result on its worker thread, and until then the system counts the receiver as
            // still running.
            final BroadcastReceiver.PendingResult result = goAsync();

            ServiceConnection conn = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // The binder is cast to LocalBinder, so this connection relies on
                    // BackupService running in the same process.
                    BackupManager backupManager = ((BackupService.LocalBinder)service)
                        .getService().getBackupManager();

                    if (isTest) {
                        onReceiveTest(result, context, intent, backupManager);
                    } else {
                        onReceiveBackup(result, context, intent, backupManager);
                    }
                }
                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            {
                // started as well as bound so the service runs on its own and not only while this
                // connection holds it; a receiver's context may not bind, so the application binds.
                context.startService(new Intent(context, BackupService.class));
                context.getApplicationContext().bindService(new Intent(context, BackupService.class), conn, Context.BIND_AUTO_CREATE);
            }

        }

    }

    public int getMode() {
        return mode;
    }

    public void setMode(int newMode) {
        // The saved mode is read first so that oldMode reflects the configured schedule being
        // replaced.
        loadMode();
        final int oldMode = mode;

        /* cancel old schedule */
        {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(context, Receiver.class);
            // PendingIntent matching ignores extras, so this cancels whatever regular alarm was
            // set for Receiver with request code 0, whatever mode it carried. The test alarm with
            // request code 1 is left alone.
            intent.putExtra("mode", oldMode);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            alarmManager.cancel(pendingIntent);
        }

        mode = newMode;

        // For a key outside 0 to 3 the lookup gives null and PrintWriter writes the text "null".
        // The next loadMode then maps that to weekly (2).
        String config = modeNamesEnglish.get(newMode);

        try {

            /* save to config file */
            PrintWriter modeConfig = new PrintWriter(
                context.getExternalFilesDir(null) + "/" +
                "backupScheduleMode");
            modeConfig.println(config);
            modeConfig.close();

            // This runs only after the file is written, because scheduleNextBackup reloads the
            // mode from the file rather than using the field. If the file cannot be opened, no new
            // alarm is set.
            scheduleNextBackup();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** cancels the test backup alarm for the given mode and step */
    public void cancelTestSchedule(int mode, int step) {
        Log.d(logTag, "cancelTestSchedule");

        // The extras mirror scheduleTest, but matching ignores them, so any pending test alarm is
        // cancelled whatever mode and step are passed.
        Intent intent = new Intent(context,
            Receiver.class);
        intent.putExtra("isTest", true);
        intent.putExtra("mode", mode);
        intent.putExtra("step", step);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
            // request code 1 is used for test alarms
            1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);
    }

    /** loads value from backupScheduleMode. if none found sets it to default */
    public void loadMode() {
        try {
            Scanner scan = new Scanner(new File(
                context.getExternalFilesDir(null) + "/" +
                "backupScheduleMode"));

            // An empty file leaves mode as it was, which is 0 on a fresh instance.
            if (scan.hasNext()) {
                String cfgStr = scan.nextLine();

                Log.d(logTag, "cfgStr " + cfgStr);

                if (cfgStr.length() > 0) {
                    mode = modeFromName(cfgStr);
                }

                // Unknown names fall back to weekly. For example, a file containing "harian" gives
                // -1 from modeFromName and ends as 2.
                if (mode == -1) {
                    mode = 2;
                }
            }

            scan.close();
        } catch (FileNotFoundException e) {
            // With no file saved yet, weekly is the default.
            mode = 2;
        }
    }

    /** schedules a test backup alarm one minute from now */
    public void scheduleTest(int step) {
        Log.d(logTag, "testScedule");

        Date now = new Date();

        // The test alarm is a single one-shot alarm, not a repeating one.
        long triggerAtMs = now.getTime() + DateUtils.MINUTE_IN_MILLIS;

        Intent intent = new Intent(context,
            Receiver.class);
        intent.putExtra("isTest", true);
        // Test alarms always carry mode 2, so the test backup is passed to backupFile as weekly
        // and named "mingguan" in the notification.
        intent.putExtra("mode", 2);
        intent.putExtra("step", step);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
            // request code 1 is used for test alarms
            1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.set(AlarmManager.RTC_WAKEUP,
            triggerAtMs, pendingIntent);
    }

    /**
     * schedules the next backup alarm for the saved mode
     * and writes its time to nextBackupMs
     */
    public void scheduleNextBackup() {
        Log.d(logTag, "scheduleNextBackup");

        // The mode comes from the saved file, not the field, so a fresh instance such as the one
        // the receiver creates gets the right schedule.
        loadMode();

        long intervalMs = 0L;
        long triggerAtMs = 0L;

        {
            if (mode == 1) {
                // daily
                intervalMs = AlarmManager.INTERVAL_DAY;

                triggerAtMs = DateUtil.nextDailyTime(
                    2);
            } else if (mode == 2) {
                // weekly
                intervalMs = AlarmManager.INTERVAL_DAY * 7;

                triggerAtMs = DateUtil.nextWeeklyTime(
                    Calendar.MONDAY, 2);
            } else if (mode == 3) {
                // monthly, set once and rescheduled after each backup
                triggerAtMs = DateUtil.nextMonthlyTime(1,
                    2);
            } else {
                // Manual mode sets no alarm and leaves nextBackupMs unchanged; setMode has already
                // cancelled the previous alarm.
                return;
            }

            Intent intent = new Intent(context,
                Receiver.class);
            intent.putExtra("mode", mode);
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
            // each call replaces the earlier alarm rather than adding another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // Monthly uses a single alarm that onReceiveBackup renews through scheduleNextBackup
            // after each backup. Daily and weekly repeat inexactly, so the system may shift their
            // delivery.
            if (mode == 3) {
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                    triggerAtMs, pendingIntent);
            } else {
                alarmManager.setInexactRepeating(
                    AlarmManager.RTC_WAKEUP, triggerAtMs,
                    intervalMs,
                    pendingIntent);
            }

            try {
                PrintWriter nextBackupSchedule = new PrintWriter(
                    context.getExternalFilesDir(null) + "/" +
                        "nextBackupMs");
                // Only this first trigger time is stored. It is rewritten when scheduleNextBackup
                // runs again after a scheduled backup.
                nextBackupSchedule.println(triggerAtMs);
                nextBackupSchedule.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        Log.d(logTag, "scheduleNextBackup done");
    }

    /**
     * @param result pending result of the receiver, finished when the backup task ends
     * @param context the receiver's context
     */
    private static void onReceiveBackup(
        final BroadcastReceiver.PendingResult result,
        final Context context,
        Intent intent,
        BackupManager backupManager) {

        // A missing mode extra defaults to weekly.
        final int mode = intent.getIntExtra("mode", 2);

        Log.d(logTag, "Receiver onReceive mode " + mode);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        StApp app = new StApp(context);

        backupAndNotify(result, context,
            mode, executor, app,
            backupManager,
            modeNamesIndonesian.get(mode),
            new NotificationHelper(context), value -> {

                // This runs after the backup and sync, so reload sees their result. The alarm is
                // then renewed, which for monthly mode is the only step that sets the next month's
                // alarm.
                app.reload();

                /* reschedule for next backup */
                {
                    new BackupScheduler(context).scheduleNextBackup();
                }

        });

    }

    private static void onReceiveTest(
        final BroadcastReceiver.PendingResult result,
        final Context context,
        Intent intent,
        BackupManager backupManager) {

        final int mode = intent.getIntExtra("mode", 2);
        // Steps chain while below 1. For example, scheduleTest(0) fires with step 0, its callback
        // schedules step 1, and step 1 schedules nothing, so exactly two test backups run.
        final int step = intent.getIntExtra("step", 1);

        Log.d(logTag, "TestReceiver onReceive mode " + mode + " step " + step);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        StApp app = new StApp(context);

        backupAndNotify(result, context,
            mode, executor,
            app,
            backupManager,
            modeNamesIndonesian.get(mode),
            new NotificationHelper(context), value -> {
                app.reload();

                if (step < 1) {
                    (new BackupScheduler(context)).scheduleTest(step + 1);
                }

            });
    }

    /**
     * @param result pending result of the receiver, finished when the backup task ends
     * @param context the receiver's context
     */
    private static Future<?> backupAndNotify(
        final BroadcastReceiver.PendingResult result,
        final Context context,
        final int mode,
        ExecutorService executor,
        StApp app,
        BackupManager backupManager,
        String modeName,
        NotificationHelper notifier,
        Callback callback) {

        Log.d(logTag, "backupAndShowNotification");

        // The work runs on a new thread so onServiceConnected returns to the main thread at once;
        // the pending result keeps the broadcast open meanwhile.
        new Thread(() -> {
            FileLogger.appendLog(context, logTag, "backup task start");

            String errorName = null;
            try {
                // All four steps share one try, so a failure in backupFile skips the sync. The
                // notification then names the exception's simple class, for example "Backup
                // mingguan gagal: IOException".
                backupManager.backupFile(
                    mode, app.getStoragePath());
                FileLogger.appendLog(context, logTag,
                    "local backup has been created. syncing...");
                backupManager.refreshRemoteFiles();
                backupManager.refreshLocalFiles();
                backupManager.syncLocalBackupsToRemote();
                FileLogger.appendLog(context, logTag, "sync done.");
            } catch (NoSuchAlgorithmException | IOException ex) {
                ex.printStackTrace();
                errorName = ex.getClass().getSimpleName();
            }

            // Notification errors are caught and logged so that the callback and result.finish
            // below still run.
            try {
                String notifString = "Backup " + modeName +
                    ((errorName == null) ? " telah dilakukan" :
                    " gagal: " + errorName);
                notifier.show(
                    3,
                    "1",
                    "channel 1", "channel 1",
                    "Catatan Tabungan",
                    notifString);

                FileLogger.appendLog(context, logTag, notifString);
            } catch (Exception e) {
                FileLogger.appendLog(context, logTag, "notif failed with exception " + e.getClass().getSimpleName());
            }

            // The callback runs on this worker thread, before old logs are pruned and the
            // broadcast is finished.
            if (callback != null)
                callback.call(null);

            FileLogger.deleteOldLogs(context);

            // finish releases the goAsync hold and comes last, so the process stays alive for the
            // whole backup and sync.
            result.setResultCode(0);
            result.finish();
        }).start();
        return null;
    }

}
