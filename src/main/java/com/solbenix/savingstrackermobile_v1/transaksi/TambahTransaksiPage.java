/*
 * Lets the user add a transaction to a savings record or, when a transaction id is passed in the
 * arguments, edit an existing one, including its tags and attached pictures. onViewCreated reads
 * the ids, squares the picture container once layout is measured, then loadTransaction fetches the
 * record and its pictures on a single background thread and wires up the form on the UI thread.
 * Camera and gallery results arrive in onActivityResult, which appends to the picture lists and
 * rebuilds the picture pager, while the remove callback deletes by index from both lists. The save
 * listener parses the form, then updates or inserts the transaction and its pictures and pops the
 * back stack.
 */
package com.solbenix.savingstrackermobile_v1.transaksi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.flexbox.FlexboxLayout;
import com.solbenix.androidutil.Callback;
import com.solbenix.androidutil.ImageUtils;
import com.solbenix.androidutil.PicPagerFragment;
import com.solbenix.androidutil.ListUtils;
import com.solbenix.savingstrackermobile_v1.BaseFragment;
import com.solbenix.savingstrackermobile_v1.MainActivity;
import com.solbenix.savingstrackermobile_v1.R;
import com.solbenix.savingstrackermobile_v1.StApp;
import com.solbenix.savingstrackermobile_v1.TagModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/* How pictures are held here
    -pictures. The original bitmap resized by ImageUtils.getSizedBitmap, paired with its pic id. A new pic has id -1.
    -savedPictures. Pictures loaded from the db, keyed by pic id.
    -previewPictures. Preview versions of the pictures, sized to the picture container.
 */
public class TambahTransaksiPage extends BaseFragment {
    private static final String TAG = "TambahTransaksiPage";

    /**
     * Stays -1 when no "id" argument is given, which keeps the page in add mode; loadTransaction
     * switches mode to 1 when it is set.
     */
    private int transactionId = -1;
    /**
     * Set only by loadTransaction; any other value makes the save listener insert a new
     * transaction instead of updating.
     */
    private int mode; //1 to edit
    /**
     * Lets loadTransaction skip the database on later calls, such as after the view is recreated,
     * so pictures added or removed since the first load are not overwritten.
     */
    private boolean dataLoaded = false;
    /**
     * These defaults fill the form in add mode; in edit mode they hold the loaded values, which
     * the focus listeners restore when a field's text will not parse.
     */
    private Date date = new Date();
    private String description = "";
    /**
     * balance is read from the loaded record and passed unchanged to updateTransaksi; nothing on
     * this page edits it.
     */
    private double debit = 0, credit = 0, balance = 0;
    /**
     * onViewCreated returns early while this is still -1, so nothing is loaded and no listener is
     * attached.
     */
    private int savingsId =-1;
    /**
     * The tags as loaded; on save in edit mode they go to updateTransaksi as the old tags next to
     * the chips currently shown.
     */
    private ArrayList<String>tags = new ArrayList<String>();
    private ArrayList<String>tagSuggestions;
    /**
     * Created in onViewCreated and used both to format and to parse the date field, so shown text
     * parses back to the same date.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Temporary file the camera app writes into; set just before launching the camera, deleted and
     * cleared once decoded in onActivityResult.
     */
    private File photoFile;
    /**
     * pictures and previewPictures are appended to and removed from in step, so one index refers
     * to the same picture in both lists.
     */
    private ArrayList<Pair<Integer, Bitmap>> pictures = new ArrayList<Pair<Integer, Bitmap>>(); //pairs of Key: pic id and bitmap
    /**
     * In edit mode this map goes to updatePics together with the current pictures list.
     */
    private SparseArray<Bitmap> savedPictures = new SparseArray<>(); //saved pictures loaded from db
    private ArrayList<Pair<Integer, Bitmap>> previewPictures = new ArrayList<Pair<Integer, Bitmap>>(); //pairs of Key: pic id and bitmap. bitmap is preview version which is loaded from savedPictures and/or taken from camera
    /**
     * Holds the most recent PicPagerFragment; a new one replaces it each time the pager is
     * rebuilt, and the remove callback refreshes it.
     */
    Fragment pictureFragment=null;

    /**
     * Assigned in loadTransaction from the activity; the save listener is attached only after that
     * assignment, so it is set whenever save runs.
     */
    TransaksiModel repository;
    /**
     * A single thread runs submitted loads one after another, off the UI thread.
     */
    ExecutorService executor;

    public TambahTransaksiPage() {
        // Created per fragment instance and shut down in onDestroy.
        executor = Executors.newSingleThreadExecutor(); //for background thread
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shutdown lets a running load finish but accepts no new tasks.
        executor.shutdown();
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity activity = (MainActivity)getActivity();
        // The activity keeps a bundle per fragment class name; the scroll position is stored only
        // when such a bundle exists.
        Bundle b = activity.getFragmentBundle(TambahTransaksiPage.class.getSimpleName());
        if (b != null) {
            ScrollView scrollView = getView().findViewById(R.id.ttr_scrollView);
            Log.d(TAG, "save scrollY "+scrollView.getScrollY());
            b.putInt("scrollY", scrollView.getScrollY());
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity)getActivity();
        ScrollView scrollView = getView().findViewById(R.id.ttr_scrollView);
        Bundle b = activity.getFragmentBundle(TambahTransaksiPage.class.getSimpleName());
        if (b != null) {
            // A missing key gives 0, so the page opens scrolled to the top.
            int y = b.getInt("scrollY", 0);
            Log.d(TAG, "scrollY "+y);
            scrollView.scrollTo(0, y);
        } else {
            Log.d(TAG, "onResume fragmentData is null");
        }

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.d(TAG, "onCreateView");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.layout_tambah_transaksi, container, false);
    }
    /**
     * Returns true only when camera permission is already granted; otherwise it requests it with
     * request code 1 and returns false, so the tap that called it does nothing and the user must
     * tap again after granting.
     */
    private boolean checkCameraPermission() {
        MainActivity activity = (MainActivity)getActivity();
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { // We don't have permission now
            androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.CAMERA);
            // suppressLock is set before every external screen this page opens: the permission
            // dialog, the camera and the gallery picker.
            activity.suppressLock=true;
            androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.CAMERA}, 1);
            return false;
        }
        return true;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode,  Intent data) {
        // Request code 0 comes from the camera button and 1 from the gallery button in
        // loadTransaction.
        Log.d(TAG, "onActivityResult "+requestCode+" "+resultCode);
        MainActivity activity = (MainActivity)getActivity();
        // Pairs with the StApp.startStayup call made just before the camera or gallery was
        // launched.
        StApp.stopStayup(activity);
        if (requestCode == 0) { //from camera
            // The camera branch goes by photoFile being set; when the file holds no image,
            // decodeFile returns null and the method returns early.
            if (this.photoFile != null) {
                try {
                    Uri photoUri = FileProvider.getUriForFile(activity,
                            "com.solbenix.savingstrackermobile_v1",
                            this.photoFile);
                    int orientation;
                    // The EXIF orientation is read from its own stream first because BitmapFactory
                    // does not apply rotation; getSizedBitmap receives it along with the size
                    // argument 1080.
                    try (InputStream in = activity.getContentResolver().openInputStream(photoUri)) {
                        androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(in);
                        orientation = ImageUtils.getExifRotation(exif);
                    }
                    Bitmap nBmp = BitmapFactory.decodeFile(this.photoFile.getAbsolutePath());
                    if (nBmp == null) return;
                    View v = getView();
                    FrameLayout picLayout = v.findViewById(R.id.ttr_picFragmentContainer);

                    Bitmap sizedBitmap = ImageUtils.getSizedBitmap(this.getActivity(), nBmp, 1080, orientation);
                    // The preview is cropped to the container's current size, which onViewCreated
                    // made square.
                    Bitmap previewBitmap = ImageUtils.getCroppedBitmap(
                            activity, sizedBitmap,
                            picLayout.getWidth(), picLayout.getHeight(),
                            1
                    );
                    // Id -1 marks a picture not yet in the database; both lists get the entry at
                    // the same index.
                    pictures.add(new Pair<>(-1,sizedBitmap));
                    previewPictures.add(new Pair<>(-1, previewBitmap));
                    // The temporary file is removed once the bitmap is in memory, and photoFile is
                    // cleared so a later result cannot decode it again.
                    this.photoFile.delete();
                    this.photoFile = null;

                    // The pager is rebuilt from the updated lists so the new picture shows; its
                    // last lambda lets the pager open a fragment through the activity.
                    PicPagerFragment.ViewIds vids = new PicPagerFragment.ViewIds();
                    vids.layoutId = R.layout.layout_pic_slider;
                    vids.emptyLayoutId = R.layout.layout_no_pic;
                    vids.labelId = R.id.picsl_btnHapus;
                    vids.countTextId = R.id.picsl_txtPagerInfo;
                    vids.pagerId = R.id.picsl_pager;
                    pictureFragment = PicPagerFragment.newInstance(
                            activity,
                            R.id.ttr_picFragmentContainer, pictures, previewPictures, pictureRemoveListener,
                            f -> {activity.showFragment(f, null);},
                            vids);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 1) { //from gallery
            // A cancelled picker, or a result without data or a URI, leaves the lists untouched.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null){
                    Uri uri = data.getData();
                    if (uri != null) {
                        try {
                            Log.d(TAG, "image uri "+uri.toString()+" "+uri.getPath());
                            int orientation;
                            // ExifInterface consumes its stream, so a second stream is opened
                            // below for decoding the bitmap.
                            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                                androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(in);
                                orientation = ImageUtils.getExifRotation(exif);
                            }
                            InputStream in = activity.getContentResolver().openInputStream(uri);
                            Bitmap nBmp = BitmapFactory.decodeStream(in);
                            Log.d(TAG, "orientation "+orientation+" decoded uri bmp "+((nBmp==null)?"null":"avl"));
                            in.close();
                            if (nBmp == null) return;
                            View v = getView();
                            FrameLayout picLayout = v.findViewById(R.id.ttr_picFragmentContainer);
                            Bitmap sizedBitmap = ImageUtils.getSizedBitmap(this.getActivity(), nBmp, 1080, orientation);
                            Bitmap previewBitmap = ImageUtils.getCroppedBitmap(
                                    activity, sizedBitmap,
                                    picLayout.getWidth(), picLayout.getHeight(),
                                    1
                            );

                            // Appended with id -1 to both lists, the same way as a camera picture.
                            pictures.add(new Pair<>(-1, sizedBitmap));
                            previewPictures.add(new Pair<>(-1, previewBitmap));

                            // Same pager setup as after a camera picture, so either source gives
                            // the same display.
                            PicPagerFragment.ViewIds vids = new PicPagerFragment.ViewIds();
                            vids.layoutId = R.layout.layout_pic_slider;
                            vids.emptyLayoutId = R.layout.layout_no_pic;
                            vids.labelId = R.id.picsl_btnHapus;
                            vids.countTextId = R.id.picsl_txtPagerInfo;
                            vids.pagerId = R.id.picsl_pager;
                            pictureFragment = PicPagerFragment.newInstance(
                                    activity,
                                    R.id.ttr_picFragmentContainer, pictures, previewPictures, pictureRemoveListener,
                                    f -> {activity.showFragment(f, null);},
                                    vids);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        // The pattern yyyy-MM-dd is used both for display and for parsing on save and on focus
        // loss.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Bundle args = getArguments();
        MainActivity activity = (MainActivity)getActivity();
        if(args != null) {
            // Bundle.getInt without a default gives 0 when the key is absent, so savingsId stays
            // -1 only when there are no arguments at all.
            savingsId = args.getInt("simpananId");
            // Defaulting to -1 keeps the page in add mode when no id is passed.
            transactionId = args.getInt("id", -1);
        }
        Log.d(TAG, "onViewCreated, args "+((args == null)?"null": "avl")+" id "+transactionId);
        if (savingsId == -1) return;

        FrameLayout picLayout = view.findViewById(R.id.ttr_picFragmentContainer);

        view.post(()->{
            // update the height based on width which is now certain from layout measurement. post will execute after layout is measured i.e. when width & height are known.
            ViewGroup.LayoutParams layoutParams = picLayout.getLayoutParams();
            layoutParams.height = picLayout.getWidth(); //a square. Note: not use getHeight because the height is yet to be adjusted
            picLayout.setLayoutParams(layoutParams);
            // Loading is queued as a further post so it runs after the height change above, since
            // loadTransaction crops previews to picLayout's size.
            view.post(() -> {
                loadTransaction();
            });
        });

    }
    /**
     * Reads the form: the description text, the tag chips in the FlexboxLayout, and the date and
     * amounts parsed back with the same formats used to display them. If any parse fails the
     * method returns without saving and the page stays open.
     */
    private View.OnClickListener saveClickListener = (v)->{
        View view = getView();
        MainActivity activity = (MainActivity)getActivity();
        NumberFormat formatter = activity.getNumberFormat();
        TextView txtKet = view.findViewById(R.id.ttr_txtKet);
        FlexboxLayout listTag = view.findViewById(R.id.ttr_listTag);
        TextView txtTgl = view.findViewById(R.id.ttr_txtTanggal);
        TagModel tagModel = activity.getTagModel();
        TextView txtDebet = view.findViewById(R.id.ttr_txtDebet);
        TextView txtKredit = view.findViewById(R.id.ttr_txtKredit);

        String nKet;
        ArrayList<String> nTags;
        Date nTgl;
        double nDebet;
        double nKredit;

        nKet = txtKet.getText().toString();
        nTags = new ArrayList<String>();
        int tag_n = listTag.getChildCount();
        // Every child of the tag layout is read as a TextView; its text becomes one tag.
        for (int i=0;i<tag_n;i++) {
            TextView txt = (TextView)listTag.getChildAt(i);
            nTags.add(txt.getText().toString());
        }
        try {
            nTgl = dateFormat.parse(txtTgl.getText().toString());
            // The activity's NumberFormat also formats these fields on focus loss, so shown
            // amounts parse back to the same value.
            nDebet = formatter.parse(txtDebet.getText().toString()).doubleValue();
            nKredit = formatter.parse(txtKredit.getText().toString()).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        if (mode == 1) {
            // Edit path: the transaction is updated with old and new tags, then its pictures are
            // updated from the loaded map and the current list.
            SQLiteDatabase db = repository.openDatabase(savingsId);
            repository.updateTransaksi(db, tagModel, transactionId, nTgl, nKet, nDebet, nKredit, balance, tags, nTags);
            repository.updatePics(db, transactionId, savedPictures, pictures);
        } else {
            // Add path: one Transaksi is built and inserted as a single-element list; the first
            // returned id links the pictures to it.
            TransaksiModel.Transaksi n = new TransaksiModel.Transaksi();
            n.tanggal = nTgl;
            n.debet = nDebet;
            n.kredit = nKredit;
            n.keterangan = nKet;
            n.tags = nTags;
            SQLiteDatabase db = repository.openDatabase(savingsId);
            ArrayList<TransaksiModel.Transaksi>list =  new ArrayList<TransaksiModel.Transaksi>();
            list.add(n);
            ArrayList<Long>entries = repository.insertTransaksi(db, tagModel, true, list);
            // With no id returned the method stops before saving pictures, and the page stays
            // open.
            if (entries.size() == 0) return;
            // Only the bitmaps are passed; in add mode every entry was added with id -1 by
            // onActivityResult.
            ArrayList<Bitmap> pics = new ArrayList<Bitmap>();
            for (int i=0;i<pictures.size();i++) {
                pics.add(pictures.get(i).second);
            }
            repository.insertPics(db, entries.get(0).intValue(), pics);
        }
        // Reached only after the database calls above, so the previous page is shown once the save
        // is done.
        activity.getSupportFragmentManager().popBackStack();
    };

    /**
     * Receives the index of the removed page as an Object; the bounds checks keep an index past
     * either list's end from throwing, and the pager is rebuilt only when the held fragment is a
     * PicPagerFragment.
     */
    private Callback pictureRemoveListener = (i) -> {
        if ((Integer)i < pictures.size()) pictures.remove((int)i);
        if ((Integer)i < previewPictures.size()) previewPictures.remove((int)i);
        if (pictureFragment == null || !(pictureFragment instanceof PicPagerFragment) ) return;
        ((PicPagerFragment) pictureFragment).rebuildPages();
    };

    /**
     * Runs on the executor: in edit mode it loads the record and pictures once, then posts to the
     * UI thread to fill the fields, attach listeners, draw the tag chips and build the picture
     * pager.
     */
    void loadTransaction(){
        executor.submit(()->{
            MainActivity activity = (MainActivity)getActivity();
            View v = getView();
            TextView txtTgl = v.findViewById(R.id.ttr_txtTanggal);
            TextView txtKet = v.findViewById(R.id.ttr_txtKet);
            TextView txtDebet = v.findViewById(R.id.ttr_txtDebet);
            TextView txtKredit = v.findViewById(R.id.ttr_txtKredit);
            TextView btnTambah = v.findViewById(R.id.ttr_btnTambah);
            FrameLayout picLayout = v.findViewById(R.id.ttr_picFragmentContainer);

            repository = activity.getTransaksiModel();
            TagModel tagModel = activity.getTagModel();
            // A transaction id switches to edit mode and relabels the add button; the button text
            // is set on the UI thread.
            if (transactionId != -1) {
                mode = 1; //edit
                activity.runOnUiThread(()->{
                    btnTambah.setText("SIMPAN");
                });
                if (!dataLoaded) {
                    SQLiteDatabase db = repository.openDatabase(savingsId);
                    TransaksiModel.Transaksi t = repository.loadTransaksiById(db, activity.getTagModel(), transactionId);
                    // Copied into fields so the UI block below and the focus-loss fallbacks use
                    // the loaded values.
                    date = t.tanggal;
                    description = t.keterangan;
                    debit = t.debet;
                    credit = t.kredit;
                    tags = t.tags;
                    balance = t.saldo;
                    savedPictures = repository.loadPics(db, transactionId);
                    // pictures is rebuilt from the loaded map, and previews are recomputed from
                    // the same map with matching ids.
                    pictures = ListUtils.toPairList(savedPictures);
                    previewPictures.clear();
                    try {
                        for (int i=0;i<savedPictures.size();i++) {
                            Bitmap pic = savedPictures.valueAt(i);
                            // Cropped to picLayout's size, which onViewCreated set square before
                            // this load was queued.
                            Bitmap previewBitmap = ImageUtils.getCroppedBitmap(
                                    activity, pic,
                                    picLayout.getWidth(), picLayout.getHeight(),
                                    1
                            );
                            previewPictures.add(new Pair<>(savedPictures.keyAt(i), previewBitmap));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Set even when a preview fails with an IOException, so later calls still skip
                    // the database.
                    dataLoaded = true;
                }
            }
            activity.runOnUiThread(()->{
                NumberFormat formatter = activity.getNumberFormat();
                FlexboxLayout listTag = v.findViewById(R.id.ttr_listTag);
                // In add mode these show the defaults: the current date, an empty description and
                // zero amounts.
                txtTgl.setText(dateFormat.format(date));
                txtKet.setText(description);
                txtDebet.setText(formatter.format(debit));
                txtKredit.setText(formatter.format(credit));

                // When focus leaves, unparsable text such as "abc" is replaced with the stored
                // date; when focus arrives, the activity's date picker opens for this field with
                // the same format.
                txtTgl.setOnFocusChangeListener((vw, hasFocus) -> {
                    if (!hasFocus) {
                        try {
                            dateFormat.parse(txtTgl.getText().toString());
                        } catch (ParseException e) {
                            txtTgl.setText(dateFormat.format(date));
                        }
                    } else {
                        activity.showDatePicker(txtTgl, dateFormat);
                    }
                });
                // When focus leaves, valid input is reformatted through the NumberFormat;
                // unparsable input is replaced by the stored debit.
                txtDebet.setOnFocusChangeListener((vw, hasFocus)->{
                    if (!hasFocus) {
                        double ndebet=0.0D;
                        try {
                            ndebet = formatter.parse(txtDebet.getText().toString()).doubleValue();
                            txtDebet.setText(formatter.format(ndebet));
                        } catch (ParseException e) {
                            txtDebet.setText(formatter.format(debit));
                        }
                    }
                });
                // Same handling as debit, falling back to the stored credit.
                txtKredit.setOnFocusChangeListener((vw, hasFocus)->{
                    if (!hasFocus) {
                        double nkredit = 0.0;
                        try {
                            nkredit = formatter.parse(txtKredit.getText().toString()).doubleValue();
                            txtKredit.setText(formatter.format(nkredit));
                        } catch (ParseException e) {
                            txtKredit.setText(formatter.format(credit));
                        }
                    }
                });
                // Attached only here, after repository has been assigned above.
                btnTambah.setOnClickListener(saveClickListener);
                TextView btnBatal = v.findViewById(R.id.ttr_btnBatal);
                // Cancel leaves the page without saving anything.
                btnBatal.setOnClickListener((cb)->{activity.getSupportFragmentManager().popBackStack();});
                //tags
                int tag_n = tags.size();
                // Existing children are cleared only when there are tags to show; with none,
                // whatever the layout already holds stays in place.
                if (tag_n > 0) {
                    listTag.removeAllViews();
                }
                for(int i=0; i<tag_n;i++) {
                    String  tag = tags.get(i);
                    // Each chip uses the DarkBox style; tapping it removes it, and the chips left
                    // at save time become the saved tags.
                    TextView txtTag = new TextView(new ContextThemeWrapper(activity, R.style.DarkBox));
                    txtTag.setText(tag);
                    FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.rightMargin = 10;
                    params.bottomMargin = 10;
                    txtTag.setLayoutParams(params);
                    txtTag.setOnClickListener((vw)->{
                        listTag.removeView(txtTag);
                    });
                    listTag.addView(txtTag);
                }
                TextView btnAddTag = v.findViewById(R.id.ttr_btnAddTag);
                TextView btnSaveTag = v.findViewById(R.id.ttr_btnSaveTag);
                AutoCompleteTextView txtTag = v.findViewById(R.id.ttr_txtTag);
                // Switches the tag row into input mode: the add button is hidden and the text
                // field and save button appear.
                btnAddTag.setOnClickListener((vw)->{
                    btnAddTag.setVisibility(View.GONE);
                    btnSaveTag.setVisibility(View.VISIBLE);
                    txtTag.setVisibility(View.VISIBLE);
                });
                // Turns the typed text into a chip with the same style and tap-to-remove
                // behaviour, then clears the field and returns to the collapsed state.
                btnSaveTag.setOnClickListener((vw)->{
                    TextView tagView = new TextView(new ContextThemeWrapper(activity, R.style.DarkBox));
                    tagView.setText(txtTag.getText().toString());
                    FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.rightMargin = 10;
                    params.bottomMargin = 10;
                    tagView.setLayoutParams(params);
                    tagView.setOnClickListener((bv)->{
                        listTag.removeView(tagView);
                    });
                    listTag.addView(tagView);
                    txtTag.setText("");
                    btnAddTag.setVisibility(View.VISIBLE);
                    btnSaveTag.setVisibility(View.GONE);
                    txtTag.setVisibility(View.GONE);
                });
                // Every load starts the tag row collapsed.
                btnAddTag.setVisibility(View.VISIBLE);
                btnSaveTag.setVisibility(View.GONE);
                txtTag.setVisibility(View.GONE);
                // Suggestions come from the tag model's database and are read on the UI thread.
                tagSuggestions = ListUtils.toArrayList(tagModel.getTagNames(tagModel.getDatabase()));
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item, tagSuggestions);
                txtTag.setAdapter(adapter);

                TextView bTakePic = v.findViewById(R.id.ttr_btnTambahFotoKamera);
                // Clears any earlier photoFile, stops if camera permission is missing, and
                // continues only when some app can handle the capture intent.
                bTakePic.setOnClickListener(vc->{
                    this.photoFile = null;

                    if (!checkCameraPermission()) return;

                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                        try {
                            // The image file is shared through FileProvider with the same
                            // authority onActivityResult uses, and EXTRA_OUTPUT makes the camera
                            // app write the full image there.
                            this.photoFile = ImageUtils.createImageFile(activity);
                            if (this.photoFile != null) {
                                Uri photoUri = FileProvider.getUriForFile(activity,
                                        "com.solbenix.savingstrackermobile_v1",
                                        this.photoFile);
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                                // Paired with StApp.stopStayup in onActivityResult.
                                StApp.startStayup(activity);
                                activity.suppressLock=true;
                                startActivityForResult(takePictureIntent, 0);
                            }
                        } catch (IOException e) {
                            // Cleared so onActivityResult will not try to decode a file that was
                            // never handed to the camera.
                            this.photoFile = null;
                            e.printStackTrace();
                        }
                    }
                });
                TextView bPicFromGallery = v.findViewById(R.id.ttr_btnTambahFotoGaleri);

                bPicFromGallery.setOnClickListener((vc)->{
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("image/*");
                    activity.suppressLock=true;
                    StApp.startStayup(activity);
                    startActivityForResult(intent, 1);
                });
                // The pager is built from the current lists, so it shows the loaded pictures in
                // edit mode and the empty layout when there are none.
                PicPagerFragment.ViewIds vids = new PicPagerFragment.ViewIds();
                vids.layoutId = R.layout.layout_pic_slider;
                vids.emptyLayoutId = R.layout.layout_no_pic;
                vids.labelId = R.id.picsl_btnHapus;
                vids.countTextId = R.id.picsl_txtPagerInfo;
                vids.pagerId = R.id.picsl_pager;
                pictureFragment = PicPagerFragment.newInstance(
                        activity,
                        R.id.ttr_picFragmentContainer, pictures, previewPictures, pictureRemoveListener,
                        f -> {activity.showFragment(f, null);},
                        vids);
            });
        });
    }
}
