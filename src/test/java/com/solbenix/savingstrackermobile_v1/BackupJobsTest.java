/*
 * Runs the real app under Robolectric and checks the backup page, Drive sync, the backup schedule
 * and its alarms. The helpers launch MainActivity through Ui and route binds to a BackupService
 * created here. They tap controls by visible text and wait with idle. Results are then read from
 * the backup folder, from the Drive server through a client aimed at the drive.rootUrl property,
 * from alarms on the shadow AlarmManager and from posted notifications. The first group of tests
 * drives whole user flows; the second calls BackupManager and BackupScheduler directly.
 */
package com.solbenix.savingstrackermobile_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.solbenix.drivestub.DriveServer;
import com.solbenix.savingstrackermobile_v1.account.SavingsRepository;
import com.solbenix.savingstrackermobile_v1.backup.BackupScheduler;
import com.solbenix.savingstrackermobile_v1.backup.service.BackupManager;
import com.solbenix.savingstrackermobile_v1.backup.service.BackupService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

/** The backup page, Drive sync, schedule and alarms, and the backup rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The system's part: a bind to BackupService reaches a created instance of it. */
    static BackupService serveBackupService() {
        // setupService creates the service and runs its onCreate. The shadow then hands the binder
        // from onBind(null) to any bindService call for this component, so the app's bind reaches
        // this instance.
        BackupService service = Robolectric.setupService(BackupService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), BackupService.class), service.onBind(null));
        return service;
    }

    static MainActivity launch() throws Exception {
        MainActivity a = Ui.launch();
        serveBackupService();
        return a;
    }

    static MainActivity openBackup() throws Exception {
        MainActivity a = launch();
        Ui.tap(a, "Pengaturan");
        Ui.tap(a, "Backup");
        // Either text means the backup list has loaded: the empty-list message or the name of a
        // manual-backup row.
        Ui.until(() -> Ui.shown(a).contains("No backups found.") || Ui.shown(a).contains("Backup manual"));
        return a;
    }

    /** Lets the page's Drive and file work finish. */
    static void idle(MainActivity a) throws InterruptedException {
        // The page shows this cover while its work runs.
        View cover = Ui.view(a, R.id.bak_loadingCover);
        // Waiting is repeated three times so that work starting after the cover first hides is
        // also waited out.
        for (int i = 0; i < 3; i++) {
            Ui.settle();
            Ui.until(() -> cover.getVisibility() != View.VISIBLE);
        }
    }

    /** Taps sign-in and answers the started sign-in with this account (null: cancelled). */
    static void signIn(MainActivity a, String email) throws Exception {
        Ui.tap(a, "Masuk");
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        Intent result = email == null ? new Intent() : new Intent().putExtra("authAccount", email);
        // RESULT_OK is sent even for a cancel, so only the missing account tells the two apart.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, result);
        idle(a);
    }

    static void tick(MainActivity a, int id) throws InterruptedException {
        ((CheckBox) Ui.view(a, id)).setChecked(true);
        Ui.settle();
    }

    static File backupDir() {
        // The backup folder sits beside the external files dir, inside its parent.
        return new File(app().getExternalFilesDir(null).getParentFile(), "backup");
    }

    static List<String> local() {
        String[] names = backupDir().list();
        // list() returns null when the folder is absent or is not a directory, which gives an
        // empty list. Sorting lets this list be compared directly with remote().
        List<String> list = names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
        Collections.sort(list);
        return list;
    }

    static Drive drive() {
        // A null initializer sends requests without credentials. The root URL comes from a system
        // property.
        return new Drive.Builder(new NetHttpTransport(), new GsonFactory(), null)
                .setApplicationName("test").setRootUrl(System.getProperty("drive.rootUrl")).build();
    }

    static List<String> remote() throws Exception {
        List<String> names = new ArrayList<>();
        // Only the appDataFolder space is read. A page size of 1000 covers the 101 files that the
        // test at 799 puts there.
        for (com.google.api.services.drive.model.File f : drive().files().list().setSpaces("appDataFolder").setPageSize(1000).execute().getFiles())
            names.add(f.getName());
        Collections.sort(names);
        return names;
    }

    static String upload(String name, File content) throws Exception {
        com.google.api.services.drive.model.File meta = new com.google.api.services.drive.model.File();
        meta.setName(name);
        meta.setParents(Collections.singletonList("appDataFolder"));
        // The returned Drive id is used at 793 to find the stored content on the server side.
        return drive().files().create(meta, new FileContent("application/zip", content)).execute().getId();
    }

    static View row(MainActivity a, int index) {
        // Rows are the list's children, in display order.
        return ((LinearLayout) Ui.view(a, R.id.bak_listBackupItem)).getChildAt(index);
    }

    /**
     * Each availability state is its own view, and a row counts as marked when that view is
     * visible.
     */
    static boolean marked(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps a backup row and picks this entry of its context menu. */
    static void menu(MainActivity a, int index, String title) throws Exception {
        Ui.tap(row(a, index));
        List<View> roots = Ui.roots(a);
        // The most recent root is the popup that the tap just opened.
        ListView list = find(roots.get(roots.size() - 1), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                shadowOf(list).performItemClick(i);
                Ui.settle();
                return;
            }
        throw new AssertionError("no menu entry " + title);
    }

    /**
     * Depth-first search that returns the first match in pre-order, or null if none matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    static String md5(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static List<ScheduledAlarm> alarms(Class<?> receiver) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
                found.add(alarm);
        return found;
    }

    static Intent alarmIntent(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    static String notification(int id) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(id);
        // The result has the form "title: text", or is null when nothing is posted under that id.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** Takes the backup alarm off the schedule and delivers its intent as the system does: to a new receiver, in a receiver's context. */
    static void fireBackupAlarm() throws Exception {
        PendingIntent operation = alarms(BackupScheduler.Receiver.class).get(0).operation;
        ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(operation);
        BackupScheduler.Receiver receiver = new BackupScheduler.Receiver();
        // Gives the receiver a pending result of the component type, so code that asks for one
        // finds it.
        receiver.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null, BroadcastReceiver.PendingResult.TYPE_COMPONENT, false, false, null, 0, 0));
        // The receiver-restricted context refuses to bind services or register receivers, as on a
        // device. Receiver code that tries either therefore fails here too.
        receiver.onReceive(ReflectionHelpers.callInstanceMethod(app().getBaseContext(), "getReceiverRestrictedContext"), shadowOf(operation).getSavedIntent());
        // Id 3 is the backup notification, and a non-empty alarm list shows the next alarm is
        // armed.
        Ui.until(() -> notification(3) != null && !alarms(BackupScheduler.Receiver.class).isEmpty());
    }

    static String readFile(String name) throws Exception {
        return new String(Files.readAllBytes(new File(app().getExternalFilesDir(null), name).toPath())).trim();
    }

    // ---- from the start ----

    @Test
    public void signInShowsAccountAndEnablesDriveButtons_signOutUndoes() throws Exception {
        MainActivity a = openBackup();
        assertEquals("Tidak terhubung", ((TextView) Ui.view(a, R.id.bak_txtAccountName)).getText().toString());
        assertFalse(Ui.view(a, R.id.bak_btnSync).isEnabled() || Ui.view(a, R.id.bak_btnRefresh).isEnabled());
        // Cancelled sign-in: a toast with code 101 appears and the account text stays unchanged.
        signIn(a, null);
        assertEquals("Error code 101", ShadowToast.getTextOfLatestToast());
        assertEquals("Tidak terhubung", ((TextView) Ui.view(a, R.id.bak_txtAccountName)).getText().toString());
        signIn(a, "budi@example.com");
        assertEquals("budi@example.com", ((TextView) Ui.view(a, R.id.bak_txtAccountName)).getText().toString());
        // Signing in enables the Drive buttons as well as the create button.
        assertTrue(Ui.view(a, R.id.bak_btnSync).isEnabled() && Ui.view(a, R.id.bak_btnRefresh).isEnabled()
                && Ui.view(a, R.id.bak_btnCreate).isEnabled());
        assertEquals(View.GONE, Ui.view(a, R.id.bak_btnSignIn).getVisibility());
        Ui.tap(a, "Keluar");
        idle(a);
        assertEquals("Tidak terhubung", ((TextView) Ui.view(a, R.id.bak_txtAccountName)).getText().toString());
        assertFalse(Ui.view(a, R.id.bak_btnSync).isEnabled());
        assertTrue(Ui.shown(a).contains("Masuk"));
    }

    @Test
    public void backupNowZipsStorageUploadsItAndListsItBothSides() throws Exception {
        MainActivity a = openBackup();
        signIn(a, "budi@example.com");
        Ui.tap(a, "Backup sekarang");
        idle(a);
        List<String> names = local();
        assertEquals(1, names.size());
        String name = names.get(0);
        // Pattern: mode MANUAL, an 8-digit date, a 6-digit time and 8 lowercase hex digits.
        assertTrue(name, name.matches("Catatan_Tabungan_Backup_MANUAL_\\d{8}_\\d{6}_[0-9a-f]{8}\\.zip"));
        // The 8 hex digits are the first 8 of the zip's MD5. The slice from length-12 to length-4
        // skips ".zip" and takes those 8 characters.
        assertTrue(md5(new File(backupDir(), name)).startsWith(name.substring(name.length() - 12, name.length() - 4)));
        // While signed in, a new backup is uploaded under the same name.
        assertEquals(names, remote());
        View row = row(a, 0);
        assertEquals("Backup manual", ((TextView) row.findViewById(R.id.bakrow_txtName)).getText().toString());
        assertTrue(marked(row, R.id.bakrow_localAvl) && marked(row, R.id.bakrow_remoteAvl));
        Ui.tap(a, "Backup sekarang");
        idle(a);
        // Backups made later must not contain the backup folder, so backups never nest inside one
        // another.
        for (String second : local())
            try (ZipFile zip = new ZipFile(new File(backupDir(), second))) {
                assertFalse(second, zip.stream().anyMatch(entry -> entry.getName().startsWith("backup/")));
            }
    }

    @Test
    public void refreshAndSyncCopyEachSideToTheOther_debugButtonsActOnDrive() throws Exception {
        MainActivity a = openBackup();
        Ui.tap(a, "Backup sekarang");
        idle(a);
        File made = new File(backupDir(), local().get(0));
        // Uploaded before sign-in, so this file exists only on Drive.
        String remoteOnly = "Catatan_Tabungan_Backup_WEEKLY_20240101_020000_0123abcd.zip";
        upload(remoteOnly, made);
        signIn(a, "budi@example.com");
        String localOnly = "Catatan_Tabungan_Backup_MONTHLY_20240301_020000_0123abce.zip";
        String remoteOnly2 = "Catatan_Tabungan_Backup_DAILY_20240201_020000_0123abcf.zip";
        // The content is identical; only the names, and so the modes and dates, differ.
        Files.copy(made.toPath(), new File(backupDir(), localOnly).toPath());
        upload(remoteOnly2, made);
        Ui.tap(a, "Refresh");
        idle(a);
        // newest first: the manual backup, then March (local only), February (remote only), January
        View march = row(a, 1), february = row(a, 2);
        assertEquals("Backup bulanan", ((TextView) march.findViewById(R.id.bakrow_txtName)).getText().toString());
        // The local-only file shows local available and remote unavailable; the remote-only file
        // shows the reverse.
        assertTrue(marked(march, R.id.bakrow_localAvl) && marked(march, R.id.bakrow_remoteUnavl));
        assertTrue(marked(february, R.id.bakrow_localUnavl) && marked(february, R.id.bakrow_remoteAvl));
        Ui.tap(a, "Sinkronkan");
        idle(a);
        // Four files: the manual backup plus the three added ones, now held on both sides.
        assertEquals(4, local().size());
        assertEquals(local(), remote());
        // After sync, row 2 (formerly remote-only) is local and row 1 (formerly local-only) is on
        // Drive.
        assertTrue(marked(row(a, 2), R.id.bakrow_localAvl) && marked(row(a, 1), R.id.bakrow_remoteAvl));

        Ui.tap(a, "Debug");
        Ui.tap(a, "Buat file di Drive");
        idle(a);
        assertTrue(remote().contains("created 5"));
        // The Drive-created file is listed as a fifth row.
        assertEquals(5, ((LinearLayout) Ui.view(a, R.id.bak_listBackupItem)).getChildCount());
        Ui.tap(a, "Upload simpanan.db");
        idle(a);
        assertTrue(remote().contains("uploaded 6"));
        // The new file exists only on disk, so only a local refresh can list it. Its stamp sorts
        // it right after the manual backup.
        Files.copy(made.toPath(), new File(backupDir(), "Catatan_Tabungan_Backup_DAILY_20240401_020000_0123abd0.zip").toPath());
        Ui.tap(a, "Refresh lokal");
        idle(a);
        assertEquals("Backup harian", ((TextView) row(a, 1).findViewById(R.id.bakrow_txtName)).getText().toString());
    }

    @Test
    public void deleteNeedsTickThenRemovesLocalAndRemote_selectAllDeletesEverything() throws Exception {
        MainActivity a = openBackup();
        signIn(a, "budi@example.com");
        for (int i = 0; i < 3; i++) {
            Ui.tap(a, "Backup sekarang");
            idle(a);
        }
        assertEquals(3, remote().size());
        Ui.tap(row(a, 0).findViewById(R.id.bakrow_btnDelete));
        // OK without the confirm tick deletes nothing and shows the hint.
        Ui.tap(a, R.id.cdelbak_btnOk);
        assertTrue(Ui.shown(a).contains("Centang kotak di atas untuk menghapus"));
        assertEquals(3, local().size());
        tick(a, R.id.cdelbak_cbConfirm);
        Ui.tap(a, R.id.cdelbak_btnOk);
        idle(a);
        assertEquals(2, local().size());
        assertEquals(local(), remote());

        // Select-all followed by delete names the count in the confirm dialog.
        tick(a, R.id.bak_chkSelectAll);
        Ui.tap(a, "Hapus yang dipilih");
        assertTrue(Ui.shown(a).contains("MENGHAPUS 2 backup"));
        tick(a, R.id.cdelbak_cbConfirm);
        Ui.tap(a, R.id.cdelbak_btnOk);
        idle(a);
        assertTrue(local().isEmpty());
        assertTrue(remote().isEmpty());
        assertTrue(Ui.shown(a).contains("No backups found."));
    }

    static List<String> savings() {
        // A separate repository on the app's folder. closeAll releases its files so the restore
        // can replace them.
        SavingsRepository repo = new SavingsRepository(app(), app().getExternalFilesDir(null).getAbsolutePath());
        SparseArray<SavingsRepository.SavingsItem> all = repo.getAllSavings(repo.getMainDb());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) names.add(all.valueAt(i).name);
        repo.closeAll();
        return names;
    }

    static void addSaving(String name) {
        SavingsRepository repo = new SavingsRepository(app(), app().getExternalFilesDir(null).getAbsolutePath());
        // Added with type "Tabungan" and icon 1.
        repo.addSavings(repo.getMainDb(), name, "Tabungan", 1);
        repo.closeAll();
    }

    @Test
    public void restoreBringsBackTheBackedUpData_saveToDownloadCopiesTheZip() throws Exception {
        addSaving("Sebelum");
        MainActivity a = openBackup();
        Ui.tap(a, "Backup sekarang");
        idle(a);
        File zip = new File(backupDir(), local().get(0));
        // Added after the backup, so a correct restore must remove it.
        addSaving("Sesudah");
        assertTrue(savings().contains("Sesudah"));

        menu(a, 0, "Simpan di \"Download\"");
        // The first Downloads row must be the copy just saved.
        Cursor c = a.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(zip.getName(), c.getString(c.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)));
        byte[] copied = a.getContentResolver().openInputStream(ContentUris.withAppendedId(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(c.getColumnIndexOrThrow("_id")))).readAllBytes();
        c.close();
        // The copy must be byte-for-byte the same as the zip.
        assertTrue(Arrays.equals(Files.readAllBytes(zip.toPath()), copied));

        menu(a, 0, "Restore");
        tick(a, R.id.cim_cbConfirm);
        Ui.tap(a, "OK");
        assertTrue(Ui.until(() -> Ui.shown(a).contains("Restore berhasil")));
        // Only the saving made before the backup remains.
        assertEquals(Collections.singletonList("Sebelum"), savings());
    }

    @Test
    public void intervalSavesModeArmsAlarmAndShowsNextTime_testAlarmSetAndCancelled() throws Exception {
        MainActivity a = openBackup();
        ((Spinner) Ui.view(a, R.id.bak_spinnerInterval)).setSelection(2); // harian, mingguan, bulanan
        idle(a);
        // The mode file stores the English name. Spinner position 2 gives MONTHLY, which is mode 3
        // in the alarm intent.
        assertEquals("MONTHLY", readFile("backupScheduleMode"));
        List<ScheduledAlarm> armed = alarms(BackupScheduler.Receiver.class);
        assertEquals(1, armed.size());
        assertEquals(3, alarmIntent(armed.get(0)).getIntExtra("mode", -1));
        // The nextBackupMs file and the alarm agree on the trigger time.
        assertEquals(Long.parseLong(readFile("nextBackupMs")), armed.get(0).triggerAtTime);
        String shown = new java.text.SimpleDateFormat("dd-MM-yyyy HH:mm").format(new java.util.Date(armed.get(0).triggerAtTime));
        assertEquals(shown, ((TextView) Ui.view(a, R.id.bak_txtNextBackupTime)).getText().toString());
        // Monthly backups fall on the first of a month at 02:00.
        assertTrue(shown, shown.startsWith("01-") && shown.endsWith(" 02:00"));

        long before = System.currentTimeMillis();
        Ui.tap(a, "Tes jadwal");
        List<ScheduledAlarm> withTest = alarms(BackupScheduler.Receiver.class);
        assertEquals(2, withTest.size());
        ScheduledAlarm test = alarmIntent(withTest.get(0)).getBooleanExtra("isTest", false) ? withTest.get(0) : withTest.get(1);
        // The test alarm is set 60 to 70 seconds after the tap.
        assertTrue(test.triggerAtTime >= before + 60000 && test.triggerAtTime < before + 70000);
        Ui.tap(a, "Batalkan tes");
        assertEquals(1, alarms(BackupScheduler.Receiver.class).size());
        // Cancelling removes only the test alarm; the regular one stays.
        assertFalse(alarmIntent(alarms(BackupScheduler.Receiver.class).get(0)).getBooleanExtra("isTest", false));
    }

    @Test
    public void alarmMakesAndSyncsBackupNotifiesAndArmsNextAlarm() throws Exception {
        MainActivity a = openBackup();
        signIn(a, "budi@example.com");
        fireBackupAlarm();
        // With no mode file, the scheduler is in mode 2 (see 900), so the notification names the
        // weekly backup.
        assertEquals("Catatan Tabungan: Backup mingguan telah dilakukan", notification(3));
        assertEquals(1, local().size());
        assertTrue(local().get(0).startsWith("Catatan_Tabungan_Backup_WEEKLY_"));
        assertTrue(Ui.until(() -> { try { return remote().equals(local()); } catch (Exception e) { return false; } }));
        // The receiver re-arms the next alarm in the same mode.
        assertEquals(2, alarmIntent(alarms(BackupScheduler.Receiver.class).get(0)).getIntExtra("mode", -1));
    }

    @Test
    public void downloadThatFailsLeavesNoLocalCopy() throws Exception {
        MainActivity a = openBackup();
        File content = new File(app().getCacheDir(), "content");
        Files.write(content.toPath(), new byte[]{1, 2, 3});
        String name = "Catatan_Tabungan_Backup_WEEKLY_20240101_020000_0123abcd.zip";
        String id = upload(name, content);
        // Reads the server's storage folder from its running instance, where each file's content
        // is kept as id.bin.
        File kept = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(DriveServer.class, "running"), "folder");
        assertTrue(new File(kept, id + ".bin").delete()); // Drive then fails to send it
        signIn(a, "budi@example.com");
        // A failed download must leave no file under the backup's name.
        assertFalse(local().contains(name));
    }

    @Test
    public void remoteBackupsPastTheFirstListPageAreNotUploadedAgain() throws Exception {
        MainActivity a = openBackup();
        backupDir().mkdirs();
        // 101 files, each uploaded to Drive and also kept locally.
        for (int i = 0; i < 101; i++) { // one more than Drive lists on a page
            File f = new File(backupDir(), String.format("Catatan_Tabungan_Backup_MANUAL_20240101_%06d_%08d.zip", i, i));
            Files.write(f.toPath(), new byte[]{(byte) i});
            upload(f.getName(), f);
        }
        signIn(a, "budi@example.com");
        // Files found beyond Drive's first listing page are still matched, so nothing is uploaded
        // twice.
        assertEquals(101, remote().size());
    }

    @Test
    public void syncsQueuedAtStartRunOneAfterTheOther() throws Exception {
        // signed in when the app last ran, with a backup that Drive lacks
        app().getSharedPreferences("google_sign_in_stand_in", Context.MODE_PRIVATE).edit().putString("account", "budi@example.com").commit();
        backupDir().mkdirs();
        Files.write(new File(backupDir(), "Catatan_Tabungan_Backup_MANUAL_20240101_020000_0123abcd.zip").toPath(), new byte[]{1});
        // Sign-in at start and the page's own load both queue syncs. One upload at the end shows
        // they ran in turn.
        idle(openBackup());
        assertEquals(local(), remote());
    }

    @Test
    public void backupMadeRightAfterDeletingTheLastOneIsListed() throws Exception {
        MainActivity a = openBackup();
        Ui.tap(a, "Backup sekarang");
        idle(a);
        Ui.tap(row(a, 0).findViewById(R.id.bakrow_btnDelete));
        tick(a, R.id.cdelbak_cbConfirm);
        // the UI thread runs what both taps post only after their work is done
        Ui.view(a, R.id.cdelbak_btnOk).performClick();
        // Polls for up to 2000 × 10 ms = 20 s until the delete has emptied the folder.
        for (int i = 0; i < 2000 && !local().isEmpty(); i++) Thread.sleep(10);
        Thread.sleep(300);
        Ui.view(a, R.id.bak_btnBackupNow).performClick();
        // Stops only once the folder holds a single file and that file is not tmp.zip.
        for (int i = 0; i < 2000 && (local().size() != 1 || local().get(0).equals("tmp.zip")); i++) Thread.sleep(10);
        Thread.sleep(300);
        idle(a);
        assertTrue(Ui.shown(a).contains("Backup manual"));
    }

    @Test
    public void weeklyReminderAlarmNotifies() throws Exception {
        launch();
        // The weekly reminder is armed at launch and repeats every 7 days.
        ScheduledAlarm reminder = alarms(StApp.ReminderReceiver.class).get(0);
        assertEquals(7 * AlarmManager.INTERVAL_DAY, reminder.interval);
        // Sending the PendingIntent delivers it as the alarm would.
        reminder.operation.send();
        Ui.until(() -> notification(2) != null);
        assertEquals("Jangan lupa update saldo: Buka app Catatan Tabungan dan update saldo tabunganmu", notification(2));
    }

    // ---- rules ----

    @Test
    public void scheduledBackupThatFailsSaysSoAndStillArmsNextAlarm() throws Exception {
        launch();
        assertTrue(backupDir().createNewFile()); // the backup folder can't be made
        fireBackupAlarm();
        // The failure text names the exception's simple class name.
        assertEquals("Catatan Tabungan: Backup mingguan gagal: FileNotFoundException", notification(3));
        // Even after the failure, exactly one alarm is armed for the next run.
        assertEquals(1, alarms(BackupScheduler.Receiver.class).size());
    }

    @Test
    public void errorCodesFollowTheSuperclassChain() {
        assertEquals(101, BackupManager.getErrorCode(com.google.android.gms.common.api.ApiException.class));
        assertEquals(102, BackupManager.getErrorCode(NoSuchAlgorithmException.class));
        assertEquals(103, BackupManager.getErrorCode(FileNotFoundException.class));
        // SocketTimeoutException shares code 103 with FileNotFoundException, since both have
        // IOException up their superclass chains. A class with no mapped ancestor gets -1, as 867
        // shows.
        assertEquals(103, BackupManager.getErrorCode(java.net.SocketTimeoutException.class));
        assertEquals(-1, BackupManager.getErrorCode(IllegalStateException.class));
    }

    @Test
    public void backupNamesAreParsedAndOtherFilesListedLast() throws Exception {
        BackupManager.BackupItem item = new BackupManager.BackupItem(
                "Catatan_Tabungan_Backup_DAILY_20200507_235959_7c9c7db5.zip", null, true, false);
        // The mode part DAILY gives the description.
        assertEquals("Backup harian", item.description);
        assertEquals(new java.text.SimpleDateFormat("yyyyMMdd HHmmss").parse("20200507 235959"), item.date);
        // A name without a mode and hash parses to a null date.
        assertNull(new BackupManager.BackupItem("Catatan_Tabungan_Backup_20200507_235959.zip", null, true, false).date);
        // One non-digit in the date also gives null.
        assertNull(new BackupManager.BackupItem("Catatan_Tabungan_Backup_DAILY_2020x507_235959_7c9c7db5.zip", null, true, false).date);

        BackupManager manager = serveBackupService().getBackupManager();
        backupDir().mkdirs();
        for (String name : new String[]{"notes", "Catatan_Tabungan_Backup_DAILY_20200101_020000_00000001.zip",
                "tmp.zip", "Catatan_Tabungan_Backup_WEEKLY_20210101_020000_00000002.zip"})
            Files.write(new File(backupDir(), name).toPath(), name.getBytes());
        manager.refreshLocalFiles();
        // The items are read under itemsLock, the lock the manager exposes for them.
        synchronized (manager.itemsLock) {
            List<String> order = new ArrayList<>();
            for (int i = 0; i < manager.getBackupItems().size(); i++) order.add(manager.getBackupItems().getValues().valueAt(i).name);
            // Dated backups come first, newest first; other files follow in any order.
            assertEquals(Arrays.asList("Catatan_Tabungan_Backup_WEEKLY_20210101_020000_00000002.zip",
                    "Catatan_Tabungan_Backup_DAILY_20200101_020000_00000001.zip"), order.subList(0, 2));
            assertTrue(order.containsAll(Arrays.asList("notes", "tmp.zip")));
        }
    }

    @Test
    public void scheduleModeIsReadFromItsFileAndEachModeArmsItsAlarm() throws Exception {
        Context context = app();
        File modeFile = new File(context.getExternalFilesDir(null), "backupScheduleMode");
        BackupScheduler scheduler = new BackupScheduler(context);
        scheduler.loadMode();
        // A missing mode file gives mode 2.
        assertEquals(2, scheduler.getMode()); // no file
        Files.write(modeFile.toPath(), "HOURLY\n".getBytes());
        scheduler.loadMode();
        // An unknown name also falls back to mode 2.
        assertEquals(2, scheduler.getMode()); // unknown name
        Files.write(modeFile.toPath(), "MONTHLY\n".getBytes());
        scheduler.loadMode();
        assertEquals(3, scheduler.getMode());

        // Intervals indexed by mode: 1 day for daily, 7 days for weekly, and 0 (a non-repeating
        // alarm) for monthly.
        long[] intervals = {0, AlarmManager.INTERVAL_DAY, 7 * AlarmManager.INTERVAL_DAY, 0};
        for (int mode = 1; mode <= 3; mode++) {
            scheduler.setMode(mode);
            // setMode writes the English mode name to the file.
            assertEquals(BackupScheduler.modeNamesEnglish.get(mode), readFile("backupScheduleMode"));
            List<ScheduledAlarm> armed = alarms(BackupScheduler.Receiver.class);
            assertEquals(1, armed.size());
            assertEquals(mode, alarmIntent(armed.get(0)).getIntExtra("mode", -1));
            assertEquals(intervals[mode], armed.get(0).interval);
            assertTrue(armed.get(0).triggerAtTime > System.currentTimeMillis());
            assertEquals(Long.parseLong(readFile("nextBackupMs")), armed.get(0).triggerAtTime);
        }
        // Mode 0 writes MANUAL and leaves no backup alarm armed.
        scheduler.setMode(0);
        assertEquals("MANUAL", readFile("backupScheduleMode"));
        assertTrue(alarms(BackupScheduler.Receiver.class).isEmpty());
    }
}
