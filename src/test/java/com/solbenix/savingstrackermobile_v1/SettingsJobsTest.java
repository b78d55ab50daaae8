/*
 * Exercises the settings screen of MainActivity: the stored name, email and PIN, the start-up PIN
 * lock, backup export and import through document intents, zip extraction, recovery of transaction
 * folders no saving owns, and the rate prompt. Started intents are never run. started() pulls them
 * from Robolectric's ShadowActivity, and the tests answer them with receiveResult. The answers
 * carry content URIs registered on the shadow ContentResolver with streams that succeed or throw.
 * Stored settings are read through a fresh SettingsRepository on the activity's storage path, and
 * backup zips are built from real SQLite files in a TemporaryFolder.
 */
package com.solbenix.savingstrackermobile_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.solbenix.savingstrackermobile_v1.transaksi.TransaksiModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.zip.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private static void changePin(MainActivity a, String oldPin, String pin, String confirm) throws Exception {
        Ui.tap(a, "Ganti PIN");
        // The old PIN field is filled only when oldPin is given, because it is hidden until a PIN
        // exists. A refused Simpan leaves the dialog open, so callers can retype into the same
        // fields.
        if (oldPin != null) Ui.type(a, R.id.chp_txtOldPin, oldPin);
        Ui.type(a, R.id.chp_txtNewPin, pin);
        Ui.type(a, R.id.chp_txtConfirmPin, confirm);
        Ui.tap(a, "Simpan");
    }

    /** The next activity started for a result with this action; others (the permission request) are passed over. */
    private static ShadowActivity.IntentForResult started(Activity a, String action) {
        // Each call consumes the queue: intents with other actions are discarded on the way, and
        // null comes back once the queue is empty. Asking twice for the same action therefore
        // needs two starts.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; )
            if (action.equals(r.intent.getAction())) return r;
        return null;
    }

    private static String setting(MainActivity a, String key) {
        // A separate repository on the same path reads what was persisted, not what the screen
        // shows. It is closed at once, and a missing key yields null.
        SettingsRepository rep = new SettingsRepository(a, a.getStoragePath());
        String value = rep.loadSettings(rep.getDatabase()).get(key);
        rep.close();
        return value;
    }

    /** Answers the started document picker with this zip and waits for the import's result. */
    private static void pick(MainActivity a, File zip) throws Exception {
        ShadowActivity.IntentForResult picker = started(a, Intent.ACTION_OPEN_DOCUMENT);
        // The picker must already have been started; started() returns null otherwise.
        assertEquals("application/zip", picker.intent.getType());
        Uri picked = Uri.parse("content://dokumen/" + zip.getName());
        // The picker result carries only a URI, so the zip's bytes are served for that URI by the
        // shadow resolver.
        shadowOf(a.getContentResolver()).registerInputStream(picked, new FileInputStream(zip));
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Waits for either outcome message; the callers assert which one appeared.
        Ui.until(() -> Ui.shown(a).contains("Import berhasil") || Ui.shown(a).contains("Import gagal"));
    }

    /** A simpanan.db whose simpanan table is made by this statement, holding one row. */
    private static File simpananDb(File dir, String createTable) {
        File file = new File(dir, "simpanan.db");
        // The create statement is passed in, so the import can be fed both a matching simpanan
        // table and one with a wrong column type.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL(createTable);
        // The row named Dari Backup is what the home list must show after a successful import.
        db.execSQL("INSERT INTO simpanan (simpanan_id, simpanan_nama, simpanan_tipe) VALUES (1, 'Dari Backup', 'Tabungan')");
        db.close();
        return file;
    }

    private static File zip(File out, File... files) throws Exception {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out))) {
            for (File f : files) {
                // Entries take the bare file name, so every file lands at the root of the zip.
                zos.putNextEntry(new ZipEntry(f.getName()));
                zos.write(Files.readAllBytes(f.toPath()));
                zos.closeEntry();
            }
        }
        return out;
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File tempDir() throws Exception {
        // Each call gives a new empty folder, which the rule removes after the test.
        return tmp.newFolder();
    }

    @Test
    public void settingsPinNameAndEmailAreSavedAndShownAgain() throws Exception {
        MainActivity a = Ui.launch();
        Ui.tap(a, "Pengaturan");
        Ui.tap(a, R.id.set_chkEnablePin);
        // Name and email are saved on the editor's Done action, so each typing step is followed by
        // one.
        Ui.type(a, R.id.set_txtNama, "Budi");
        ((EditText) Ui.view(a, R.id.set_txtNama)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        Ui.type(a, R.id.set_txtEmail, "budi@contoh.id");
        ((EditText) Ui.view(a, R.id.set_txtEmail)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Leaving and reopening the page makes it show the stored values again.
        Ui.back(a);
        Ui.tap(a, "Pengaturan");

        assertTrue(((CheckBox) Ui.view(a, R.id.set_chkEnablePin)).isChecked());
        assertEquals("Budi", ((EditText) Ui.view(a, R.id.set_txtNama)).getText().toString());
        assertEquals("budi@contoh.id", ((EditText) Ui.view(a, R.id.set_txtEmail)).getText().toString());
        assertEquals("1", setting(a, "pinAktif"));
    }

    @Test
    public void changePinAsksOldPinOnceOneIsSet() throws Exception {
        MainActivity a = Ui.launch();
        Ui.tap(a, "Pengaturan");
        Ui.tap(a, "Ganti PIN");
        // Before any PIN exists the old PIN field is hidden; after the first PIN it is shown.
        assertEquals(View.GONE, Ui.view(a, R.id.chp_txtOldPin).getVisibility());
        Ui.tap(a, "Batal");
        changePin(a, null, "1234", "1234");
        assertEquals("1234", setting(a, "pin"));

        Ui.tap(a, "Ganti PIN");
        assertEquals(View.VISIBLE, Ui.view(a, R.id.chp_txtOldPin).getVisibility());
        Ui.tap(a, "Batal");
        changePin(a, "1234", "5678", "5678");
        assertEquals("5678", setting(a, "pin"));
        // Once a PIN has been changed, pinFirst is stored as "0".
        assertEquals("0", setting(a, "pinFirst"));
    }

    @Test
    public void changePinRefusesWrongOldPinShortPinAndMismatch() throws Exception {
        MainActivity a = Ui.launch();
        Ui.tap(a, "Pengaturan");
        changePin(a, null, "1234", "1234");

        changePin(a, "9999", "5678", "5678");
        assertTrue(Ui.shown(a).contains("Pin lama salah"));
        Ui.type(a, R.id.chp_txtOldPin, "1234");
        // Three digits are below the four-digit minimum.
        Ui.type(a, R.id.chp_txtNewPin, "567");
        Ui.type(a, R.id.chp_txtConfirmPin, "567");
        Ui.tap(a, "Simpan");
        assertTrue(Ui.shown(a).contains("Pin minimal harus 4 digit"));
        Ui.type(a, R.id.chp_txtNewPin, "5678");
        Ui.type(a, R.id.chp_txtConfirmPin, "5679");
        Ui.tap(a, "Simpan");
        assertTrue(Ui.shown(a).contains("Konfirmasi pin berbeda"));
        // None of the refused attempts changed the stored PIN.
        assertEquals("1234", setting(a, "pin"));
    }

    @Test
    public void pinLockOnStartOpensOnlyWithTheRightPin() throws Exception {
        MainActivity first = Ui.launch();
        Ui.tap(first, "Pengaturan");
        Ui.tap(first, R.id.set_chkEnablePin);
        changePin(first, null, "2468", "2468");

        // A second launch with the PIN enabled starts locked, behind a dialog as tall as the
        // window.
        MainActivity a = Ui.launch();
        assertTrue(a.isLocked());
        assertTrue(Ui.shown(a).contains("Masukkan PIN"));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ShadowDialog.getLatestDialog().getWindow().getAttributes().height);
        Ui.type(a, R.id.lock_txtPin, "1111");
        Ui.tap(a, "OK");
        assertTrue(a.isLocked());
        // The right PIN unlocks once it is typed and settled, without pressing OK.
        Ui.type(a, R.id.lock_txtPin, "2468");
        Ui.settle();
        assertFalse(a.isLocked());
        assertFalse(Ui.shown(a).contains("Masukkan PIN"));
    }

    @Test
    public void exportZipsStorageThroughTheShareChooser() throws Exception {
        MainActivity a = Ui.launch();
        Ui.tap(a, "Pengaturan");
        File cache = a.getExternalCacheDir();
        // A plain file in place of the cache folder makes export fail, and the failure must also
        // clear the progress message.
        assertTrue(cache.delete() && cache.createNewFile());
        Ui.tap(a, "Export data");
        assertTrue(Ui.shown(a).contains("Export gagal"));
        assertFalse(Ui.shown(a).contains("Mengumpulkan data"));
        assertTrue(cache.delete() && cache.mkdirs());
        Ui.tap(a, "Export data");
        ShadowActivity.IntentForResult chooser = started(a, Intent.ACTION_CHOOSER);
        // The chooser carries the save-as intent as its first alternate; its title is the
        // suggested name, which ends in 8 digits, an underscore and 6 digits.
        Intent saveAs = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_ALTERNATE_INTENTS)[0];
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, saveAs.getAction());
        String name = saveAs.getStringExtra(Intent.EXTRA_TITLE);
        assertTrue(name, name.matches("Catatan_Tabungan_Backup_\\d{8}_\\d{6}\\.zip"));

        // The same chooser intent is answered three times: with a cancel, with a success and with
        // a write failure.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        Ui.settle();
        assertTrue(Ui.shown(a).contains("Export dibatalkan"));

        Uri target = Uri.parse("content://dokumen/" + name);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Whatever the export writes lands in this buffer, so the zip can be opened and its
        // entries listed.
        shadowOf(a.getContentResolver()).registerOutputStream(target, written);
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(target));
        Ui.settle();
        assertTrue(Ui.shown(a).contains("Export berhasil"));
        ArrayList<String> entries = new ArrayList<>();
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(written.toByteArray()))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) entries.add(e.getName());
        }
        assertTrue(entries.toString(), entries.contains("simpanan.db") && entries.contains("settings.db"));

        // Earlier message dialogs are dismissed so the last check cannot match the earlier Export
        // dibatalkan text.
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        Uri full = Uri.parse("content://dokumen/penuh.zip");
        // Every write throws, and the export reports this as Export dibatalkan, the same as a
        // cancel.
        shadowOf(a.getContentResolver()).registerOutputStream(full, new OutputStream() {
            @Override public void write(int b) throws IOException { throw new IOException("penuh"); }
        });
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(full));
        Ui.settle();
        assertTrue(Ui.shown(a).contains("Export dibatalkan"));
    }

    @Test
    public void importNeedsTheBoxTickedThenCopiesTheZipKeepingSettings() throws Exception {
        MainActivity a = Ui.launch();
        Ui.tap(a, "Pengaturan");
        Ui.type(a, R.id.set_txtNama, "Budi");
        ((EditText) Ui.view(a, R.id.set_txtNama)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        File src = tempDir();
        // A second settings database in the source folder holds a different name and is zipped
        // next to simpanan.db.
        SettingsRepository other = new SettingsRepository(a, src.getPath());
        other.saveSetting(other.getDatabase(), "nama", "Orang Lain");
        other.close();
        File backup = zip(new File(src, "b.zip"),
                simpananDb(src, "CREATE TABLE simpanan (simpanan_id INTEGER PRIMARY KEY AUTOINCREMENT, simpanan_nama TEXT, simpanan_tipe TEXT)"),
                new File(src, "settings.db"));

        Ui.tap(a, "Import data");
        Ui.tap(a, "OK");
        // Without the tick, OK only shows a prompt and starts no document picker.
        assertTrue(Ui.shown(a).contains("Centang kotak di atas untuk melanjutkan"));
        assertEquals(null, started(a, Intent.ACTION_OPEN_DOCUMENT));
        Ui.tap(a, R.id.cim_cbConfirm);
        Ui.tap(a, "OK");
        pick(a, backup);
        assertTrue(Ui.shown(a).contains("Import berhasil"));
        // The local name survives although the zip carries a settings.db whose nama is Orang Lain.
        assertEquals("Budi", setting(a, "nama"));
        // Two backs return to home, where the imported saving is listed.
        Ui.back(a);
        Ui.back(a);
        assertTrue(Ui.shown(a), Ui.shown(a).contains("Dari Backup"));
    }

    @Test
    public void importBackupRefusesZipWithoutOrWithWrongSimpananTable() throws Exception {
        MainActivity a = Ui.launch();
        File src = tempDir();
        File other = new File(src, "other.txt");
        Files.write(other.toPath(), "x".getBytes());
        Ui.tap(a, "Pengaturan");
        Ui.tap(a, "Import data");
        Ui.tap(a, R.id.cim_cbConfirm);
        Ui.tap(a, "OK");
        // A zip holding only other.txt contains no simpanan.db and fails the import.
        pick(a, zip(new File(src, "none.zip"), other));
        assertTrue(Ui.shown(a), Ui.shown(a).contains("Import gagal"));
        File wrong = simpananDb(src, "CREATE TABLE simpanan (simpanan_id TEXT, simpanan_nama TEXT, simpanan_tipe TEXT)");
        // A simpanan_id declared TEXT is refused when importBackup is called directly with the
        // path. After both refusals, nothing from the zips is in storage and no saving exists.
        assertFalse(a.importBackup(zip(new File(src, "wrong.zip"), wrong).getPath()));
        assertFalse(new File(a.getStoragePath(), "other.txt").exists());
        SQLiteDatabase db = a.getSavingsStore().getMainDb();
        assertEquals(0, a.getSavingsStore().getAllSavings(db).size());

        Ui.tap(a, "Import data");
        Ui.tap(a, R.id.cim_cbConfirm);
        Ui.tap(a, "OK");
        ShadowActivity.IntentForResult picker = started(a, Intent.ACTION_OPEN_DOCUMENT);
        Uri unreadable = Uri.parse("content://dokumen/rusak.zip");
        // A stream that throws on read ends as Import dibatalkan, not Import gagal.
        shadowOf(a.getContentResolver()).registerInputStream(unreadable, new InputStream() {
            @Override public int read() throws IOException { throw new IOException("rusak"); }
        });
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(unreadable));
        Ui.settle();
        assertTrue(Ui.shown(a).contains("Import dibatalkan"));
    }

    @Test
    public void unzipRefusesAnEntryLeavingTheFolder() throws Exception {
        File src = tempDir();
        File evil = new File(src, "evil.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(evil))) {
            // The entry name climbs one level above the target folder out.
            zos.putNextEntry(new ZipEntry("../keluar.txt"));
            zos.write('x');
            zos.closeEntry();
        }
        try {
            // unzip must throw SecurityException and write nothing outside out; reaching fail()
            // means it extracted the entry.
            new ZipUtil().unzip(evil.getPath(), new File(src, "out").getPath());
            fail("unzipped");
        } catch (SecurityException expected) {
        }
        assertFalse(new File(src, "keluar.txt").exists());
    }

    /** One transaction of 1000 + id into the folder of this saving id, through the app's model. */
    private static void folderTransaction(MainActivity a, int id) {
        TransaksiModel.Transaksi t = new TransaksiModel.Transaksi();
        t.tanggal = new Date();
        t.keterangan = "Transaksi " + id;
        // A kredit of 1000 + id gives each folder a distinct balance, which restoreOrphan uses to
        // find it.
        t.kredit = 1000 + id;
        TransaksiModel model = a.getTransaksiModel();
        model.insertTransaksi(model.openDatabase(id), a.getTagModel(), true, new ArrayList<>(Arrays.asList(t)));
        model.closeAll();
    }

    /** Settings, Data recovery, Mulai: what the scan shows, its first folder's transactions opened. */
    private static String scanOrphans(MainActivity a) throws Exception {
        Ui.tap(a, "Pengaturan");
        Ui.tap(a, "Data recovery");
        Ui.tap(a, "Mulai");
        // Waits for the scan result. The header click then expands the first folder found, so its
        // transaction text appears in the returned page text.
        Ui.until(() -> Ui.shown(a).contains("tidak tertaut"));
        Ui.view(a, R.id.rcovsim_header).performClick();
        return Ui.shown(a);
    }

    /** Ticks the folder found with this balance and restores it, back to home. */
    private static void restoreOrphan(MainActivity a, int balance) throws Exception {
        ViewGroup rows = Ui.view(a, R.id.rcov_listSimpanan);
        View row = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView saldo = rows.getChildAt(i).findViewById(R.id.rcovsim_txtSimpananSaldo);
            // The balance text is compared with the app's own NumberFormat output; when several
            // rows match, the last one is kept.
            if (saldo.getText().toString().equals(a.getNumberFormat().format(balance))) row = rows.getChildAt(i);
        }
        assertTrue(Ui.shown(a), row != null);
        Ui.tap(row.findViewById(R.id.rcovsim_checkBox));
        Ui.tap(a, "Pulihkan");
        Ui.until(() -> Ui.shown(a).contains("berhasil dipulihkan"));
        Ui.tap(a, "OK");
        Ui.back(a);
    }

    @Test
    public void dataRecoveryRestoresOnlyFoldersNoSavingOwns() throws Exception {
        MainActivity a = Ui.launch();
        SQLiteDatabase main = a.getSavingsStore().getMainDb();
        int owned = (int) a.getSavingsStore().addSavings(main, "Punya", "Tabungan", 0);
        // The owned saving's folder also gets a transaction, so the scan must leave out a folder
        // that has data but a saving.
        folderTransaction(a, owned);
        // The folder the restored saving's own id names is restored in place; another is copied there.
        for (int orphan : new int[]{owned + 1, 77}) {
            // If owned is 1, folder 2 is restored in place as saving 2 and folder 77 is copied
            // into saving 3's folder.
            folderTransaction(a, orphan);
            String shown = scanOrphans(a);
            // Only the unowned folder is found, and the owned saving's transaction must not show.
            assertTrue(shown, shown.contains("Ditemukan 1 tabungan tidak tertaut"));
            assertTrue(shown, shown.contains("Transaksi " + orphan) && !shown.contains("Transaksi " + owned));
            restoreOrphan(a, 1000 + orphan);
            // The restored saving appears on home named Tabungan 1, with the folder's balance.
            assertTrue(Ui.shown(a), Ui.shown(a).contains("Tabungan 1")
                    && Ui.shown(a).contains("Rp " + a.getNumberFormat().format(1000 + orphan)));
        }
        // Restoring the folder after the next id's one moves the next id's orphan aside, not over it.
        int next = owned + 3;
        // After the loop the next free id is owned + 3. Restoring next + 1 first takes id next,
        // whose folder already holds an orphan, so the second scan must still find that orphan
        // with balance 1000 + next.
        folderTransaction(a, next);
        folderTransaction(a, next + 1);
        scanOrphans(a);
        restoreOrphan(a, 1000 + next + 1);
        scanOrphans(a);
        restoreOrphan(a, 1000 + next);
        for (int orphan : new int[]{next, next + 1})
            assertTrue(Ui.shown(a), Ui.shown(a).contains("Rp " + a.getNumberFormat().format(1000 + orphan)));
        // Five savings in all: owned, the two restored in the loop, and the ones restored from
        // next and next + 1.
        assertEquals(5, a.getSavingsStore().getAllSavings(a.getSavingsStore().getMainDb()).size());
    }

    @Test
    public void aboutShowsVersionAndRateOpensTheStore() throws Exception {
        MainActivity a = Ui.launch();
        Ui.tap(a, "Pengaturan");
        Ui.tap(a, "Beri rating");
        // Beri rating starts a view intent whose URI names the app's package id.
        Intent rate = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getDataString().contains("id=com.solbenix.savingstrackermobile_v1"));
        Ui.tap(a, "Tentang aplikasi");
        assertTrue(Ui.shown(a).contains("versi 1.4.7"));
        Ui.tap(a, "Beri masukan");
        // Beri masukan opens the same URI as rating.
        assertEquals(rate.getData(), shadowOf(a).getNextStartedActivity().getData());
    }

    @Test
    public void ratePromptComesFourteenDaysAfterTheLastOne() throws Exception {
        // This file holds, as text, the epoch millis of the last rate prompt.
        File lastAskRate = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "lastAskRate");
        MainActivity a = Ui.launch();
        assertFalse(Ui.shown(a).contains("Apakah Anda suka aplikasi ini?"));
        // The first launch shows no prompt but creates the file.
        assertTrue(lastAskRate.exists());

        // 15 × 24 × 3600 × 1000 = 1,296,000,000 ms, fifteen days before now.
        long old = System.currentTimeMillis() - 15L * 24 * 3600 * 1000;
        Files.write(lastAskRate.toPath(), (old + "\n").getBytes());
        a = Ui.launch();
        assertTrue(Ui.shown(a).contains("Apakah Anda suka aplikasi ini?"));
        Ui.tap(a, "Rate");
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        long written = Long.parseLong(new String(Files.readAllBytes(lastAskRate.toPath())).trim());
        // Tapping Rate opens the store and writes a time later than the old one.
        assertTrue(written > old);
    }
}
