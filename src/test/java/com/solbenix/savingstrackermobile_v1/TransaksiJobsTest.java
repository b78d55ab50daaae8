/*
 * Drives the screens for adding, viewing, editing, deleting and splitting transactions of one
 * saving through the Ui helpers, and checks the shown text, the running balances and the stored
 * data. Every test starts from openSaving, which creates saving 1 and opens its page. fill and add
 * type the form fields and tags. gallery and camera answer the app's startActivityForResult calls
 * with a freshly written JPEG, so pictures really attach. saldoOf reads a row's running balance
 * from the list, and touch and pinch build the multi-touch events for zooming. Amounts are typed
 * and asserted with a dot for thousands and a comma for decimals, as in "1.000,00".
 */
package com.solbenix.savingstrackermobile_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Add, view, edit, delete and split a transaction, from the saving's page. */
@RunWith(RobolectricTestRunner.class)
public class TransaksiJobsTest {

    /** Starts the app, adds the saving "Dompet" (id 1) and opens its page. */
    private static MainActivity openSaving() throws Exception {
        MainActivity a = Ui.launch();
        Ui.tap(a, "Tambah Simpanan");
        Ui.type(a, R.id.tsmp_txtNama, "Dompet");
        Ui.tap(a, R.id.tsmp_btnTambah);
        Ui.tapRow(a, "Dompet");
        return a;
    }

    /**
     * Each tag opens the tag input, is typed, then saved, so tags are added one by one in the
     * given order.
     */
    private static void fill(MainActivity a, String date, String ket, String debet, String kredit, String... tags)
            throws Exception {
        Ui.type(a, R.id.ttr_txtTanggal, date);
        Ui.type(a, R.id.ttr_txtKet, ket);
        Ui.type(a, R.id.ttr_txtDebet, debet);
        Ui.type(a, R.id.ttr_txtKredit, kredit);
        for (String tag : tags) {
            Ui.tap(a, R.id.ttr_btnAddTag);
            Ui.type(a, R.id.ttr_txtTag, tag);
            Ui.tap(a, R.id.ttr_btnSaveTag);
        }
    }

    /** Adds a transaction from the saving's page, with one gallery picture when pic is set. */
    private static void add(MainActivity a, String date, String ket, String kredit, boolean pic, String... tags)
            throws Exception {
        // The debet is always "0,00", so every transaction added this way is credit only.
        Ui.tap(a, R.id.cov_btnTambahTransaksi);
        fill(a, date, ket, "0,00", kredit, tags);
        if (pic) gallery(a);
        Ui.tap(a, R.id.ttr_btnTambah);
    }

    private static void jpeg(File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            // A blank 40×30 bitmap compressed at JPEG quality 90 gives a real image file that the
            // app can decode.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The gallery returns a file:// Uri of a JPEG. */
    private static void gallery(MainActivity a) throws Exception {
        Ui.tap(a, R.id.ttr_btnTambahFotoGaleri);
        // The picker launched by the tap is taken from the started-for-result queue, so its exact
        // intent can be answered.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        File file = File.createTempFile("galeri", ".jpg", a.getCacheDir());
        jpeg(file);
        // RESULT_OK with the file Uri as data stands in for the user's choice, and settle lets the
        // app process the result.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Ui.settle();
    }

    /** The first tap asks for the camera permission; once granted, the camera writes the app's file. */
    private static void camera(MainActivity a) throws Exception {
        Ui.tap(a, R.id.ttr_btnTambahFotoKamera);
        // Without the permission, the first tap must request CAMERA.
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Whatever the first tap queued is discarded, so the next read returns the intent from the
        // second tap.
        shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A fake activity with an ACTION_IMAGE_CAPTURE filter in the DEFAULT category lets the
        // capture intent resolve to an activity.
        ComponentName camera = new ComponentName("kamera", "kamera.Kamera");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(camera, filter);
        Ui.tap(a, R.id.ttr_btnTambahFotoKamera);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The JPEG is written into the app's pictures directory under the last path segment of the
        // EXTRA_OUTPUT Uri, which is where the app expects the camera to have saved.
        jpeg(new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment()));
        // The data is null because the camera's output travels through the file, not through the
        // result intent.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
        Ui.settle();
    }

    /** The "Saldo Rp" line of the shown row holding ket. */
    private static String saldoOf(MainActivity a, String ket) {
        View row = null;
        // All touchable views of the list in the first window root are scanned, and the last row
        // whose txtKet equals ket is the one kept.
        for (View v : Ui.roots(a).get(0).findViewById(R.id.cov_listTransaksi).getTouchables())
            if (v.findViewById(R.id.txtKet) != null
                    && ket.equals(((TextView) v.findViewById(R.id.txtKet)).getText().toString())) row = v;
        // On failure, the message includes the whole shown text.
        assertNotNull("no row " + ket + " in\n" + Ui.shown(a), row);
        return ((TextView) row.findViewById(R.id.txtSaldoVal)).getText().toString();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) Ui.view(a, id)).getText().toString();
    }

    private static MotionEvent touch(long time, int action, float... xy) {
        // The coordinates come in x,y pairs, so four floats make two pointers with ids 0 and 1;
        // the down time and the event time are both set to time.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(time, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers moving apart. */
    private static void pinch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 300, 300));
        // The second finger goes down with pointer index 1 encoded in the action bits, at
        // (500,500), while the first stays at (300,300).
        v.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                300, 300, 500, 500));
        // Each of the five moves, 20 ms apart, spreads both fingers by 40 px per axis. They end at
        // (100,100) and (700,700), so the finger distance grows from about 283 to about 849 px,
        // three times as far. No up events are sent.
        for (int i = 1; i <= 5; i++)
            v.dispatchTouchEvent(touch(t + 20 * i, MotionEvent.ACTION_MOVE,
                    300 - 40 * i, 300 - 40 * i, 500 + 40 * i, 500 + 40 * i));
    }

    @Test
    public void addTransactionWithTagsAndPicturesRecalculatesBalances() throws Exception {
        MainActivity a = openSaving();
        Ui.tap(a, R.id.cov_btnTambahTransaksi);
        fill(a, "2024-01-31", "Gaji", "0,00", "1.000,00", "kerja", "salah");
        // Tapping the "salah" chip removes that tag: it must be absent from the list, and it is
        // missing from later suggestions.
        Ui.tap(a, "salah");
        Ui.view(a, R.id.ttr_txtTanggal).requestFocus();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 2 means March and the field reads "2024-03-05".
        picker.updateDate(2024, 2, 5);
        Ui.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("2024-03-05", text(a, R.id.ttr_txtTanggal));
        camera(a);
        gallery(a);
        // One camera picture plus one gallery picture gives a pager of two.
        assertTrue(Ui.shown(a).contains("1 dari 2"));
        Ui.tap(a, R.id.ttr_btnTambah);

        Ui.tap(a, R.id.cov_btnTambahTransaksi);
        Ui.tap(a, R.id.ttr_btnAddTag);
        AutoCompleteTextView tag = Ui.view(a, R.id.ttr_txtTag);
        // Tag suggestions hold only "kerja", since the removed tag was never stored.
        assertEquals(1, tag.getAdapter().getCount());
        assertEquals("kerja", tag.getAdapter().getItem(0));
        fill(a, "2024-03-01", "Makan", "200,00", "0,00");
        Ui.tap(a, R.id.ttr_btnTambah);

        String shown = Ui.shown(a);
        // The total is 1.000,00 credit minus 200,00 debet, which gives 800,00.
        assertTrue(shown, shown.contains("Rp 800,00\n") && shown.contains("Menampilkan 2 dari 2 data"));
        assertTrue(shown.contains("kerja") && !shown.contains("salah"));
        assertTrue(shown.contains("2024-03-05\nGaji\n"));
        // Balances run in date order: Makan (03-01) comes first at -200,00, then Gaji (03-05) adds
        // 1.000,00 to reach 800,00.
        assertEquals("Saldo Rp 800,00", saldoOf(a, "Gaji"));
        assertEquals("Saldo Rp -200,00", saldoOf(a, "Makan"));
        // Transaction 1 in saving 1's database holds both pictures.
        assertEquals(2, a.getTransaksiModel().loadPics(a.getTransaksiModel().openDatabase(1), 1).size());
    }

    @Test
    public void viewTransactionWithZoomablePictures() throws Exception {
        MainActivity a = openSaving();
        Ui.tap(a, R.id.cov_btnTambahTransaksi);
        fill(a, "2024-03-05", "Gaji", "150,00", "1.000,00", "kerja");
        gallery(a);
        gallery(a);
        Ui.tap(a, R.id.ttr_btnTambah);

        Ui.tapRow(a, "Gaji");
        String shown = Ui.shown(a);
        assertTrue(shown, shown.contains("Dompet\n") && shown.contains("2024-03-05\n") && shown.contains("Rp 150,00\n")
                && shown.contains("Rp 1.000,00\n") && shown.contains("kerja\n") && shown.contains("1 dari 2"));

        // Tapping a picture opens it enlarged, and the detail text is no longer shown.
        Ui.tap(((ViewGroup) Ui.view(a, R.id.picsl_pager)).getChildAt(0));
        assertFalse(Ui.shown(a).contains("Gaji"));
        ViewPager zoomed = Ui.view(a, R.id.picsl_pager);
        View page = zoomed.getChildAt(0);
        pinch(page);
        // The pinch must scale up the page that was touched.
        assertTrue(page.getScaleX() > 1f);
        zoomed.setCurrentItem(1);
        assertEquals("2 dari 2", text(a, R.id.picsl_txtPagerInfo));
        Ui.back(a);
        assertTrue(Ui.shown(a).contains("Gaji"));

        // A rotation recreates the activity and the pictures' fragment with it.
        Ui.controller.recreate();
        // After recreation, the home screen is what shows.
        assertTrue(HomeJobsTest.shows((MainActivity) Ui.controller.get(), "Tambah Simpanan"));
    }

    @Test
    public void editTransactionSavesTagsPicturesAndBalances() throws Exception {
        MainActivity a = openSaving();
        add(a, "2024-03-01", "Awal", "100,00", false);
        add(a, "2024-03-05", "Gaji", "1.000,00", true, "kerja");

        Ui.tapRow(a, "Gaji");
        Ui.tap(a, R.id.tr_btnEdit);
        // In edit mode, the only picture is opened and deleted before a new gallery picture is
        // added, and the "kerja" chip is tapped to drop that tag.
        Ui.tap(((ViewGroup) Ui.view(a, R.id.picsl_pager)).getChildAt(0));
        Ui.tap(a, R.id.picsl_btnHapus);
        Ui.back(a);
        gallery(a);
        Ui.tap(a, "kerja");
        fill(a, "2024-02-20", "Bonus", "0,00", "2.000,00", "bonus");
        Ui.tap(a, "SIMPAN");

        String shown = Ui.shown(a);
        assertTrue(shown, shown.contains("2024-02-20\n") && shown.contains("Bonus\n") && shown.contains("Rp 2.000,00\n")
                && shown.contains("bonus\n") && shown.contains("1 dari 1") && !shown.contains("kerja"));
        SparseArray<Bitmap> pics = a.getTransaksiModel().loadPics(a.getTransaksiModel().openDatabase(1), 2);
        // Exactly one picture is left for transaction 2, and its key is 2.
        assertEquals(2, pics.keyAt(pics.size() - 1));
        assertEquals(1, pics.size());
        Ui.tap(a, R.id.tr_btnBack);
        // Moving Bonus to 02-20 puts it before Awal (03-01), so the balances become 2.000,00 and
        // then 2.000,00 + 100,00 = 2.100,00.
        assertEquals("Saldo Rp 2.000,00", saldoOf(a, "Bonus"));
        assertEquals("Saldo Rp 2.100,00", saldoOf(a, "Awal"));
    }

    @Test
    public void deleteTransactionRemovesRowTagsAndPictures() throws Exception {
        MainActivity a = openSaving();
        add(a, "2024-03-01", "Awal", "100,00", true, "pertama");
        add(a, "2024-03-05", "Gaji", "1.000,00", false);
        // Pictures of transaction 1 live in a folder named "1" next to the saving's database file;
        // it exists because Awal has a picture.
        File pictures = new File(new File(a.getTransaksiModel().openDatabase(1).getPath()).getParentFile(), "1");
        assertTrue(pictures.exists());

        Ui.tapRow(a, "Awal");
        Ui.tap(a, R.id.tr_btnDelete);
        // Cancelling the first delete must keep the row, and the second delete is confirmed.
        Ui.tap(a, R.id.chtr_btnBatal);
        Ui.tap(a, R.id.tr_btnDelete);
        Ui.tap(a, R.id.chtr_btnOk);

        String shown = Ui.shown(a);
        assertTrue(shown, shown.contains("Rp 1.000,00\n") && shown.contains("Menampilkan 1 dari 1 data"));
        assertFalse(shown.contains("Awal"));
        assertEquals("Saldo Rp 1.000,00", saldoOf(a, "Gaji"));
        // Deleting removes the picture folder, and because Awal held the only tag link,
        // transaksi_tag ends up empty.
        assertFalse(pictures.exists());
        Cursor c = a.getTransaksiModel().openDatabase(1).rawQuery("SELECT * FROM transaksi_tag", null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void splitPartsAlwaysAddUpToTheOriginal() throws Exception {
        MainActivity a = openSaving();
        add(a, "2024-03-05", "Gaji", "29,94", false, "kerja");
        Ui.tapRow(a, "Gaji");
        Ui.tap(a, R.id.tr_btnSplit);
        // The split starts with halves: 29,94 / 2 = 14,97.
        assertEquals("14,97", text(a, R.id.str_txtKreditPart1));

        Ui.type(a, R.id.str_txtKreditPart1, "4,08");
        // Part 2 takes the remainder: 29,94 − 4,08 = 25,86.
        assertEquals("25,86", text(a, R.id.str_txtKreditPart2));
        assertEquals("29,94", text(a, R.id.str_txtValue));
        // part 2's debet beyond the original's moves into part 1's kredit
        Ui.type(a, R.id.str_txtDebetPart2, "5,00");
        // Part 1's credit grows by the 5,00: 4,08 + 5,00 = 9,08.
        assertEquals("9,08", text(a, R.id.str_txtKreditPart1));
        assertEquals("0,00", text(a, R.id.str_txtDebetPart1));
        assertEquals("29,94", text(a, R.id.str_txtValue));
        Ui.tap(a, R.id.str_btnSubmit);

        String shown = Ui.shown(a);
        // The total stays Rp 29,94, and both parts keep the tag and the text prefixed with their
        // part number.
        assertTrue(shown, shown.contains("Rp 29,94\n") && shown.contains("Menampilkan 2 dari 2 data"));
        assertTrue(shown.contains("[Part 1] Gaji\n9,08\nkerja\n"));
        // Part 2 shows its net amount, 25,86 − 5,00 = 20,86, and 9,08 + 20,86 = 29,94.
        assertTrue(shown.contains("[Part 2] Gaji\n20,86\nkerja\n"));
    }
}
