/*
 * Runs the app's main activity. It shows a splash fragment, then after a short delay checks the
 * PIN lock and swaps in the home fragment; later resumes check the lock again. It drives backup
 * import and export through SafShareHelper, routing results by request code 5 (import) and 6
 * (share or save). The import runs on a single-thread executor while a progress dialog is shown.
 * Fragments share lock state, the current fragment and a per-tag Bundle store with this activity
 * through public fields and getters. Lock changes are announced to registered listeners: true when
 * the lock dialog opens, false when no lock is needed or the PIN matches.
 */
package com.solbenix.savingstrackermobile_v1;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.solbenix.androidutil.Callback;
import com.solbenix.androidutil.DateUtil;
import com.solbenix.androidutil.FileUtils;
import com.solbenix.androidutil.SparseMap;
import com.solbenix.savingstrackermobile_v1.account.SavingsRepository;
import com.solbenix.savingstrackermobile_v1.backup.BackupScheduler;
import com.solbenix.savingstrackermobile_v1.backup.service.BackupService;
import com.solbenix.savingstrackermobile_v1.transaksi.FilterDialogFragment;
import com.solbenix.savingstrackermobile_v1.transaksi.TransaksiModel;
import com.solbenix.safshareutil.SafShareHelper;

import app.zip.ZipUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends BaseActivity
{
    /**
     * Created first in onCreate; supplies permission status, storage path, number format and the
     * repositories, so every later lifecycle method relies on it.
     */
    private StApp app;

    /**
     * One worker thread, so settings loads and imports run one after another, off the UI thread.
     * It is shut down in onDestroy.
     */
    private ExecutorService executor;

    /**
     * Set in onSaveInstanceState so the delayed splash switch skips its fragment commit once state
     * has been saved.
     */
    private boolean savingState;
    /**
     * True from the start of checkPinLock until the loaded settings show no lock is needed or the
     * right PIN is entered.
     */
    private boolean locked = false;
    /**
     * Set by other code to skip the PIN check on the next onResume only; onResume clears it again.
     */
    public boolean suppressLock = false;
    /**
     * Non-null while the lock dialog is open, which keeps checkPinLock from opening a second one.
     */
    private LockScreenDialog lockScreen = null;
    /**
     * The fragment last put in the container; when it is null, onResume shows the home fragment.
     */
    public Fragment currentFragment = null;
    private ProgressDialog progressDialog = null;
    /**
     * The first onResume skips lock and home handling, because the delayed task posted in onCreate
     * does both.
     */
    private boolean firstResume = true;
    private ArrayList<Callback<Boolean>> lockListeners = new ArrayList<>();
    private ArrayList<Callback<Intent>> intentListeners = new ArrayList<>();
    /**
     * Loaded on the executor thread in checkPinLock and read on the UI thread, including by the
     * lock dialog; it stays null until the first load finishes.
     */
    private SparseMap<String, String> settings;
    private BackupService backupService = null;
    private ServiceConnection serviceConnection = null;
    /**
     * One Bundle per fragment tag, added the first time a fragment with that tag is shown and kept
     * for the life of this activity.
     */
    private Bundle fragmentStates = new Bundle();
    /**
     * Read in onActivityResult for request code 6 and passed to handleExportResult, so both must
     * be set before the share result arrives.
     */
    public File exportFile;
    public String shareTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created before anything else, because checkPinLock and the import both submit work to
        // it.
        executor = Executors.newSingleThreadExecutor();

        // init repositories
        app = new StApp(this);
        savingState = false;

        // Without permission, or when the app is not ready, only a plain text message is shown,
        // and no fragments, alarms or ads are set up. onPause and onResume return early only when
        // permission is missing.
        if (app.isPermissionMissing() || !app.isReady())
        {
            // show error on screen
            ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AppTheme);
            LinearLayout layout = new LinearLayout(ctw);
            layout.setGravity(Gravity.CENTER);
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView text = new TextView(ctw);
            text.setText("Aplikasi membutuhkan izin akses external storage.");
            text.setGravity(Gravity.CENTER);
            text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.addView(text);
            setContentView(layout);
        } else {
            setContentView(R.layout.layout_splash);

            BackupScheduler backupScheduler = new BackupScheduler(this);
            backupScheduler.loadMode();
            // Setting the mode that was just loaded passes the stored backup mode through setMode
            // again on every launch.
            backupScheduler.setMode(backupScheduler.getMode());
            // reschedule anything left anyway
            Intent reminderIntent = new Intent(this, StApp.ReminderReceiver.class);
            // FLAG_CANCEL_CURRENT with the same request code replaces the earlier pending intent.
            // An alarm set with a matching intent replaces the old one, so each launch leaves a
            // single weekly reminder.
            PendingIntent reminderPI = PendingIntent.getBroadcast(this, 0, reminderIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // The first trigger comes from DateUtil.nextWeeklyTime with Saturday and 9, and the
            // alarm repeats every 7 days. Because it is inexact, the system may shift delivery.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, DateUtil.nextWeeklyTime(Calendar.SATURDAY, 9), AlarmManager.INTERVAL_DAY * 7, reminderPI);

            // init ads
            RequestConfiguration config = new RequestConfiguration.Builder().build();
            MobileAds.setRequestConfiguration(config);
            // Initialization finishes asynchronously, and the listener only logs it.
            MobileAds.initialize(this, new OnInitializationCompleteListener()
            {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Log.d("MainActivity", "ad initialized");
                }
            });

            // Only on a fresh start; after recreation the fragment manager restores the earlier
            // fragment itself.
            if (savedInstanceState == null) {
                currentFragment = new SplashPage();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.main_fragmentContainer, currentFragment);
                transaction.commit();
            }

            // change to home page
            new Handler(Looper.myLooper()).postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // If state was saved within the 500 ms delay, committing a transaction now
                    // would throw IllegalStateException. So only the reference is cleared, and a
                    // later onResume sees null and shows home.
                    if (savingState)
                    {
                        // instance state is being saved, do nothing
                        currentFragment = null;
                    } else {
                        // The lock check starts before home is shown, so locked is already true
                        // when the home fragment starts.
                        checkPinLock();
                        showHomeFragment();
                    }
                }
            }, 500);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        executor.shutdown();
        // serviceConnection is set only once bindBackupService has bound, so nothing is unbound
        // otherwise.
        if (serviceConnection != null) unbindService(serviceConnection);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        Log.d("MainActivity", "onPause");

        if (app.isPermissionMissing()) return;

        app.reload();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.d("MainActivity", "onRequestPermissionsResult " + requestCode);

        switch (requestCode)
        {
            // For request code 1, the activity is recreated only when WRITE_EXTERNAL_STORAGE is
            // among the results as granted; onCreate then runs again past the permission check.
            case 1:
                boolean recreate = false;
                for (int i = 0; i < permissions.length; i++)
                {
                    String perm = permissions[i];
                    if (perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        recreate = true;
                    }
                    Log.d("MainActivity", permissions[i] + " " + grantResults[i] + " " + PackageManager.PERMISSION_GRANTED);
                }

                if (recreate) {
                    recreate();
                }
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Log.d("MainActivity", "onResume, first onResume: " + firstResume);

        if (app.isPermissionMissing()) return;

        // Later resumes check the PIN again unless suppressLock is set, and show home if the
        // splash switch was skipped because state was being saved.
        if (!firstResume)
        {
            if (!suppressLock)
                checkPinLock();

            if (currentFragment == null)
            {
                showHomeFragment();
            }
        }

        if (firstResume)
            firstResume = false;

        // Cleared here so suppressLock covers only the one resume that followed its setting.
        if (suppressLock)
            suppressLock = false;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("MainActivity", "onActivityResult " + requestCode + " " + resultCode);
        StApp.stopStayup(this);

        // Code 5 comes from openFilePicker. SafShareHelper copies the picked zip into cache, and
        // then importBackup runs on the executor.
        if (requestCode == 5)
        {
            new SafShareHelper().handleImportResult(
                this,
                resultCode,
                data,
                (path) -> {
                    // The dialog is shown on the UI thread before the work is queued; the worker
                    // reports back only through runOnUiThread.
                    showProgressDialog();
                    setProgressMessage("Mengimport...");

                    executor.submit(() -> {
                        boolean imported = importBackup(path);

                        runOnUiThread(() -> {

                            hideProgressDialog();

                            // show message
                            AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.AppTheme));
                            adb.setTitle("Info");
                            adb.setMessage(imported ? "Import berhasil" : "Import gagal");
                            adb.show();
                        });
                    });

                },
                (error) -> {
                    // Every import failure, including cancel, missing data and I/O errors, shows
                    // the same message; the error pair is not displayed.
                    AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.AppTheme));
                    adb.setTitle("Info");
                    adb.setMessage("Import dibatalkan");
                    adb.show();
                }
            );
        } else if (requestCode == 6) {
            // Code 6 comes from shareFile. Any progress dialog still open is closed before the
            // result is handled.
            hideProgressDialog();
            new SafShareHelper().handleExportResult(
                this,
                resultCode,
                data,
                exportFile,
                shareTarget,
                (ignore) -> {
                    AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
                    adb.setTitle("Info");
                    adb.setMessage("Export berhasil");
                    adb.show();
                },
                (error) -> {
                    AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
                    adb.setTitle("Info");
                    adb.setMessage("Export dibatalkan");
                    adb.show();
                }
            );
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Log.d("MainActivity", "onSaveInstanceState");

        // Set before the super call, so the delayed splash task sees it if it runs after this
        // point.
        savingState = true;
        super.onSaveInstanceState(outState);
    }

    /**
     * Full-screen PIN dialog. It unlocks as soon as the typed text equals the stored pin, checked
     * on each edit and on the OK button.
     */
    public static class LockScreenDialog extends DialogFragment
    {
        MainActivity owner;

        public LockScreenDialog(MainActivity owner)
        {
            // Not cancelable, so Back and touches outside cannot close it; only a matching PIN
            // does.
            setCancelable(false);
            this.owner = owner;
        }

        @Override
        public void onStart()
        {
            super.onStart();

            // Done in onStart because the dialog window exists by then; this stretches it over the
            // whole screen.
            requireDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        @Override
        public int getTheme()
        {
            return R.style.FullScreenDialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            return inflater.inflate(R.layout.layout_screenlocker, container, false);
        }

        @Override
        public void onViewCreated(final View view, Bundle savedInstanceState)
        {
            final EditText txtPin = view.findViewById(R.id.lock_txtPin);
            txtPin.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    String pin = owner.settings.get("pin");

                    // A missing pin counts as a match, so any edit unlocks. Example: with a stored
                    // pin of "1234", typing "123" keeps the lock and the fourth digit unlocks.
                    if (pin == null || pin.equals(txtPin.getText().toString()))
                    {
                        LockScreenDialog.this.dismiss();
                        // lockScreen and locked are cleared on the owner, so a later checkPinLock
                        // can open a new dialog.
                        owner.lockScreen = null;
                        owner.locked = false;

                        for(Callback<Boolean> listener : owner.lockListeners)
                        {
                            listener.call(false);
                        }
                    }
                }
            });

            // Same unlock step as the text watcher, for when the OK button is pressed without a
            // matching edit having unlocked first.
            view.findViewById(R.id.lock_btnOk).setOnClickListener((v) ->
            {
                String pin = owner.settings.get("pin");

                if (pin == null || pin.equals(txtPin.getText().toString()))
                {
                    LockScreenDialog.this.dismiss();
                    owner.lockScreen = null;
                    owner.locked = false;

                    for(Callback<Boolean> listener : owner.lockListeners)
                    {
                        listener.call(false);
                    }
                }
            });
        }
    }

    private void checkPinLock()
    {
        // Set at once, so isLocked reports true while settings load, before it is known whether a
        // lock is needed.
        locked = true;
        executor.submit(() -> {
            // Settings are read again from the database on each check, on the worker thread.
            SettingsRepository rep = getSettingsRepository();
            settings = rep.loadSettings(rep.getDatabase());

            runOnUiThread( () -> {
                String pinAktif = settings.get("pinAktif");
                String pinFirst = settings.get("pinFirst");

                Log.d("MainActivity", "pinAktif " + pinAktif);

                // The lock is shown only when pinAktif is "1" and pinFirst is "0"; any other
                // combination unlocks. Example: pinAktif "1" with pinFirst "1" leaves the app
                // unlocked. pinFirst is read only when pinAktif is "1", and it must be present
                // then.
                if (pinAktif == null || !pinAktif.equals("1") || !pinFirst.equals("0"))
                {
                    locked = false;

                    for(Callback<Boolean> listener : lockListeners)
                    {
                        listener.call(false);
                    }

                    // A dialog still open from an earlier check is closed once the settings no
                    // longer call for a lock.
                    if (lockScreen != null)
                    {
                        lockScreen.dismiss();
                        lockScreen = null;
                    }
                } else {
                    Log.d("MainActivity", "locking screen " + lockScreen);

                    // If a dialog is already open, no second one is shown and the listeners are
                    // not told again.
                    if (lockScreen == null)
                    {
                        lockScreen = new LockScreenDialog(this);
                        lockScreen.show(getSupportFragmentManager(), null);

                        for(Callback<Boolean> listener : lockListeners)
                        {
                            listener.call(true);
                        }
                    }
                }
            });
        });
    }

    private void showHomeFragment()
    {
        currentFragment = new HomeFragment();
        // Home replaces the container with no back stack entry, so Back does not return to the
        // splash.
        replaceFragment(currentFragment, null, false);
        askRateIfDue();
    }

    private void askRateIfDue()
    {
        // The file holds, in milliseconds, the start of the day when the rating prompt was last
        // due.
        File lastAskRateDue = new File(getExternalFilesDir(null) + "/lastAskRate");

        // Created empty on first run. An empty file leaves lastAskRate at -1, so today is written
        // and no prompt is shown; this starts the 14-day count.
        if (!lastAskRateDue.exists())
        {
            try {
                lastAskRateDue.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Date today = DateUtil.startOfDay(new Date());

        try {
            Scanner scanner = new Scanner(lastAskRateDue);
            boolean askDue = false;
            long lastAskRate = -1;
            // Each non-empty line is parsed. The last line sets lastAskRate, and any line older
            // than 14 days sets askDue.
            while (scanner.hasNext()) {
                String lastDue = scanner.nextLine().trim();

                if (lastDue.isEmpty()) continue;

                long lastDueMilis;
                try
                {
                    // Example: a stored start of day 15 days before today differs by 1,296,000,000
                    // ms, which is above 1,209,600,000 (14 × 86,400,000), so the prompt is due; a
                    // gap of exactly 14 days is not.
                    lastDueMilis = Long.parseLong(lastDue);
                    lastAskRate = lastDueMilis;

                    // ask again after 14 days
                    if (today.getTime() - lastDueMilis > 1209600000L)
                    {
                        askDue = true;
                    }
                } catch (NumberFormatException ex) {
                    // An unparsable line resets lastAskRate, so the file is rewritten with today
                    // below.
                    lastAskRate = -1;
                }
            }

            scanner.close();

            if (askDue)
            {
                AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
                b.setMessage("Apakah Anda suka aplikasi ini?");
                b.setPositiveButton("Rate", (dialog, which) -> {

                    if (which != DialogInterface.BUTTON_POSITIVE) return;

                    Intent goMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.solbenix.savingstrackermobile_v1"));
                    startActivity(goMarket);
                });

                b.setNegativeButton("Nanti", (dialog, which) -> {

                });

                b.show();
            }

            // The file is rewritten only when the prompt was just shown or no valid time was
            // found. Otherwise the stored time stays, and the 14 days keep counting from it.
            if (!askDue && lastAskRate != -1)
                return;

            // update lastAskDue
            FileOutputStream fos = new FileOutputStream(lastAskRateDue, false);
            PrintWriter writer = new PrintWriter(fos);
            writer.println(today.getTime());
            writer.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void showProgressDialog()
    {
        progressDialog = new ProgressDialog(new ContextThemeWrapper(this, R.style.AppTheme));
        // Not cancelable, so it stays until hideProgressDialog dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public Bundle getFragmentBundle(String tag)
    {
        // Returns null for a tag never shown through replaceFragment; otherwise returns the Bundle
        // kept for that tag.
        if (!fragmentStates.containsKey(tag)) return null;
        return fragmentStates.getBundle(tag);
    }

    /**
     * Show a DatePickerDialog and converts the input date in view to another string format
     * @param view The view to be changed to selected date
     * @param format The date format to convert the selected date in
     */
    public void showDatePicker(final TextView view, final SimpleDateFormat format)
    {
        Date selectedDate;
        try {
            // The current text is parsed with FilterState's dateFormat, not with the given format.
            // If parsing fails, today is preselected.
            selectedDate = FilterDialogFragment.FilterState.dateFormat.parse(view.getText().toString());
        } catch (ParseException e) {
            selectedDate = new Date();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedDate);
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view2, int year, int month, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                // The month arrives zero-based from the picker, as Calendar.set expects. The
                // result is written back to the view in the given format.
                calendar.set(year, month, dayOfMonth);
                view.setText(format.format(calendar.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    public void showFragment(Fragment fr, String tag)
    {
        replaceFragment(fr, tag, true);
    }

    public void replaceFragment(Fragment fr, String tag, boolean addToBackStack)
    {
        // The default tag is the class's simple name, such as HomeFragment, so every instance of a
        // class shown without a tag shares one Bundle.
        if (tag == null)
            tag = fr.getClass().getSimpleName();

        currentFragment = fr;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out);
        // With a back stack entry, Back reverses this replace and restores the previous fragment.
        if (addToBackStack) transaction.addToBackStack(tag);
        transaction.replace(R.id.main_fragmentContainer, fr, tag);
        transaction.commit();

        // An existing Bundle for the tag is kept, so state stored by an earlier visit survives.
        if (!fragmentStates.containsKey(tag))
            fragmentStates.putBundle(tag, new Bundle());
    }

    public void bindBackupService(final Callback<BackupService> callback)
    {
        // Binds only while no service is held; once connected, later calls get the cached service
        // straight away.
        if (backupService == null)
        {
            serviceConnection = new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    BackupService.LocalBinder binder = (BackupService.LocalBinder) service;
                    backupService = binder.getService();
                    callback.call(backupService);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Cleared on disconnect, so the next call binds again.
                    backupService = null;
                }
            };

            // Started as well as bound, so the service keeps running after unbindService in
            // onDestroy.
            startService(new Intent(this, BackupService.class));
            bindService(new Intent(this, BackupService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            callback.call(backupService);
        }
    }

    /**
     * Import a zipped backup
     * The backup is unzipped and its simpanan.db is validated before its files are copied over the existing ones
     * @param backupFile path of the zip file to import
     * @return true when the backup was valid and its files were copied
     */
    public boolean importBackup(String backupFile)
    {
        // Repositories are closed before the unzip, and again before files are copied over.
        getTransaksiModel().closeAll();
        getTagModel().close();
        getSavingsStore().closeAll();
        String unzipDir = getExternalCacheDir() + "/unzip_import";

        try {
            File sourceFileLoc = new File(unzipDir);

            // The earlier unzip result is deleted, so files from a previous import cannot end up
            // in this copy.
            if (sourceFileLoc.exists())
            {
                // remove previous unzip result
                FileUtils.delete(sourceFileLoc);
            }

            Log.d("MainActivity", "unzipping " + backupFile + " to " + unzipDir);

            new ZipUtil().unzip(backupFile, unzipDir);

            Log.d("MainActivity", "unzip done");

            File bak = new File(unzipDir + "/simpanan.db");

            // Without simpanan.db the backup is rejected.
            if (bak.exists())
            {
                // check if simpanan.db is valid by checking the columns of the simpanan table
                SQLiteOpenHelper helper = new SQLiteOpenHelper(MainActivity.this, bak.getPath(), null, 1) {
                    @Override
                    public void onCreate(SQLiteDatabase db) {

                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

                    }
                };

                SQLiteDatabase db = helper.getReadableDatabase();
                // check columns for table simpanan
                int count = 0;
                // Looks up the simpanan table in sqlite_master. If it is absent, count stays 0 and
                // the import is rejected.
                Cursor cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE type = 'table' AND tbl_name = 'simpanan'", null);
                if (cursor.moveToFirst())
                {
                    String tableName = cursor.getString(cursor.getColumnIndex("tbl_name"));
                    // table_info returns one row per column, with its name and its declared type.
                    Cursor columnCursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);

                    if (columnCursor.moveToFirst())
                    {
                        int nameIdx = columnCursor.getColumnIndex("name");
                        int typeIdx = columnCursor.getColumnIndex("type");

                        do {
                            String columnName = columnCursor.getString(nameIdx);
                            String columnType = columnCursor.getString(typeIdx);

                            // Each of the three required columns counts once when both its name
                            // and its declared type match exactly. Example: simpanan_id declared
                            // as "integer" in lower case does not count.
                            if (columnName.equals("simpanan_id") && columnType.equals("INTEGER"))
                            {
                                count++;
                            } else if (columnName.equals("simpanan_nama") && columnType.equals("TEXT"))
                            {
                                count++;
                            } else if (columnName.equals("simpanan_tipe") && columnType.equals("TEXT"))
                            {
                                count++;
                            }
                        } while (columnCursor.moveToNext());
                    }

                    columnCursor.close();
                }

                cursor.close();
                db.close();

                // All three columns must match; extra columns are allowed.
                if (count == 3)
                {
                    Log.d("MainActivity", "import valid");

                    // close repositories
                    getTransaksiModel().closeAll();
                    getTagModel().close();
                    getSavingsStore().closeAll();

                    // import valid, copy by overwriting existing files
                    String [] fileList = sourceFileLoc.list();
                    // Every top-level unzipped entry, except the settings, log and marker files
                    // listed below, overwrites the file of the same name under the storage path.
                    for (int i = 0; i < fileList.length; i++)
                    {
                        String fileName = fileList[i];

                        if (fileName.equals("settings.db") || fileName.equals("settings.db-wal") ||
                            fileName.equals("settings.db-shm") || fileName.equals("testcreate.txt") ||
                            fileName.equals("log.log") || fileName.equals("updateLinkShown"))
                        {
                            Log.d("MainActivity", "skipping " + fileName);
                            continue;
                        }

                        File src = new File(sourceFileLoc, fileName);
                        File dst = new File(getStoragePath(), fileName);
                        FileUtils.copy(src, dst);
                    }

                    return true;
                }
            } else {
                // A missing simpanan.db returns false directly, without the "import invalid" log
                // line.
                return false;
            }
        } catch (IOException ex) {
            // Any exception, from the unzip, the database checks or the copy, ends in the false
            // return below.
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("MainActivity", "import invalid");
        return false;
    }

    public void setProgressMessage(String message)
    {
        // Callers may be worker threads; the dialog is touched only on the UI thread.
        runOnUiThread(() -> {
            if (progressDialog != null)
            {
                progressDialog.setMessage(message);
            }
        });
    }

    public void hideProgressDialog()
    {
        // With no dialog shown it only clears the reference, so extra calls, such as the one on
        // every share result, have no effect.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }

        progressDialog = null;
    }

    public String getStoragePath()
    {
        return app.getStoragePath();
    }

    public NumberFormat getNumberFormat()
    {
        return app.getNumberFormat();
    }

    /**
     * The live lists are returned, so callers add and remove listeners by changing them directly.
     */
    public ArrayList<Callback<Boolean>> getLockListeners() { return lockListeners; }
    public ArrayList<Callback<Intent>> getIntentListeners() { return intentListeners; }

    public SettingsRepository getSettingsRepository()
    {
        return app.getSettingsRepository();
    }

    public SavingsRepository getSavingsStore()
    {
        return app.getSimpananRepository();
    }

    public TagModel getTagModel()
    {
        return app.getTagModel();
    }

    public TransaksiModel getTransaksiModel()
    {
        return app.getTransaksiModel();
    }

    /**
     * Also true while checkPinLock is still loading settings, before it is known whether a lock is
     * needed.
     */
    public boolean isLocked()
    {
        return locked;
    }
}
