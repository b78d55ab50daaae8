/*
 * Tests what the app does at start-up, run under Robolectric. The first test launches whatever
 * activity the manifest marks as the launcher and advances the main looper. It checks that the
 * splash text gives way to the home screen, that two repeating alarms are armed, and that the
 * databases and the first-run marker file are created. The second test saves and stops the
 * activity while the splash is still showing. It checks that the home screen only appears once the
 * activity is resumed again.
 */
package com.solbenix.savingstrackermobile_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.solbenix.savingstrackermobile_v1.backup.BackupScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.PrintWriter;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The interval of the armed alarm whose broadcast goes to this receiver, or -1 when none is armed. */
    static long alarmInterval(Context context, Class<?> receiver) {
        // Each scheduled alarm is matched by the class name of the component in the intent saved
        // in its PendingIntent, and the first match wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
                return alarm.interval;
        // Returning -1 makes an assertEquals against any real interval fail when no matching alarm
        // is armed.
        return -1;
    }

    @Test
    public void startShowsSplashThenHomeAndSetsUpStorageAndAlarms() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getExternalFilesDir(null);
        // The mode file is written before launch so that start-up finds it, and the daily backup
        // interval asserted below depends on it.
        try (PrintWriter mode = new PrintWriter(new File(dir, "backupScheduleMode"))) {
            mode.println("DAILY");
        }
        // The launcher class is taken from the package's launch intent instead of being named, and
        // setup() runs create, start and resume.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // After 450 ms of looper time the splash text is still showing and the home label is not;
        // 100 ms more (550 ms in all) brings the home screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        assertTrue(Ui.shown(activity).contains("versi 1.4.7"));
        assertFalse(Ui.shown(activity).contains("Tambah Simpanan"));
        Ui.settle(Duration.ofMillis(100));
        assertTrue(Ui.shown(activity).contains("Tambah Simpanan"));

        // The reminder repeats every 7 days (7 × INTERVAL_DAY), while the backup alarm follows the
        // DAILY mode written above.
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarmInterval(context, StApp.ReminderReceiver.class));
        assertEquals(AlarmManager.INTERVAL_DAY, alarmInterval(context, BackupScheduler.Receiver.class));
        // The two database files are waited for through Ui.until instead of being checked once.
        assertTrue(Ui.until(() -> new File(dir, "simpanan.db").exists() && new File(dir, "settings.db").exists()));
        assertTrue(new File(dir, "verCodeGte36Stat/firstRunDone").exists());
    }

    @Test
    public void stateSavedDuringSplashShowsHomeOnNextResume() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // State is saved and the activity stopped straight after setup, while the splash is still
        // up.
        controller.pause().saveInstanceState(new Bundle()).stop();
        // The 600 ms of idle time is longer than the 550 ms the splash needs in the first test,
        // yet the home screen must not appear while the activity is stopped.
        Ui.settle(Duration.ofMillis(600));
        assertFalse(Ui.shown(controller.get()).contains("Tambah Simpanan"));
        controller.restart().start().resume();
        assertTrue(HomeJobsTest.shows(controller.get(), "Tambah Simpanan"));
    }
}
