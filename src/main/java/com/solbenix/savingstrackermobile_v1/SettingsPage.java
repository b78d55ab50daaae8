/*
 * Settings screen fragment, hosted by MainActivity. It binds the PIN checkbox and the name and
 * email fields to the settings repository, and loads the stored values on a single background
 * thread. It then pushes those values into the views on the UI thread. The same thread runs the
 * export, which closes the data stores, zips the storage directory and hands the zip to a share
 * chooser. Other buttons open the change-PIN dialog, import confirmation, backup, data recovery
 * and about pages. The nested ChangePinDialog shares this fragment's settings map, so values saved
 * here are visible to it.
 */
package com.solbenix.savingstrackermobile_v1;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.zip.ZipUtil;

import com.solbenix.androidutil.SparseMap;
import com.solbenix.safshareutil.SafShareHelper;
import com.solbenix.savingstrackermobile_v1.backup.BackupFragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SettingsPage extends BaseFragment {
    /**
     * In-memory copy of the settings. It is null until the background load assigns it. It is then
     * written by saveSetting from both the UI thread and the worker thread, and read by
     * ChangePinDialog.
     */
    private SparseMap<String,String> settings;
    /**
     * Single-thread executor, so the settings load and any export run one after another. An export
     * tapped before the load finishes waits behind it.
     */
    private ExecutorService executor;

    /**
     * Writes to the repository first, then mirrors the value into the map, so later reads of the
     * map agree with storage.
     */
    private void saveSetting(MainActivity activity, String key, String val) {
        SettingsRepository repository = activity.getSettingsRepository();
        repository.saveSetting(repository.getDatabase(),key,val);
        // Before the background load has finished there is no map yet; the load reads the
        // saved value.
        if(settings != null) settings.put(key,val);
    }

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("SettingsPage","onCreateView");
        View v = inflater.inflate(R.layout.layout_settings,container,false);
        final Toolbar toolbar = v.findViewById(R.id.set_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        return v;
    }

    @Override public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        // A fresh executor is made for each view, paired with the shutdown in onDestroyView.
        executor = Executors.newSingleThreadExecutor();

        // Every handler below relies on MainActivity members, so any other host fails at this
        // cast.
        final MainActivity activity = (MainActivity)getActivity();

        final CheckBox chkEnablePin = view.findViewById(R.id.set_chkEnablePin);
        final EditText txtName = view.findViewById(R.id.set_txtNama);
        final EditText txtEmail = view.findViewById(R.id.set_txtEmail);

        // Kept in a variable so it can be detached and reattached around the programmatic
        // setChecked during loading.
        final CompoundButton.OnCheckedChangeListener chkChange = (button, ischecked) -> {
            // The flag is stored as the strings "1" and "0".
            saveSetting(activity,"pinAktif", ischecked ? "1" : "0");
        };
        chkEnablePin.setOnCheckedChangeListener(chkChange);

        // Returning true consumes the editor action after saving the current text.
        txtName.setOnEditorActionListener((v,a,e) -> {
            saveSetting(activity,"nama",txtName.getText().toString());
            return true;
        });
        // Losing focus also saves the text, so leaving the field without the editor action still
        // persists it. Both paths may write the same value twice.
        txtName.setOnFocusChangeListener((v,focus) -> {
            if(!focus) {
                saveSetting(activity,"nama",((EditText)v).getText().toString());
            }
        });

        txtEmail.setOnEditorActionListener((v,a,e) -> {
            saveSetting(activity,"email",txtEmail.getText().toString());
            return true;
        });
        txtEmail.setOnFocusChangeListener((v,focus) -> {
            if(!focus) {
                saveSetting(activity,"email",((EditText)v).getText().toString());
            }

        });
        // Loads all settings off the UI thread and assigns the shared map before anything else in
        // this task uses it.
        executor.submit(() -> {
            settings = activity.getSettingsRepository().loadSettings(activity.getSettingsRepository().getDatabase());
            // On a first run with no pinFirst key, "1" is written. ChangePinDialog treats that
            // value as meaning no old PIN is asked for. Because settings is already assigned,
            // saveSetting also puts the value into the map.
            if(!settings.containsKey("pinFirst")) {
                saveSetting(activity, "pinFirst", "1");
            }
            // View updates must run on the UI thread, so they are posted back to it.
            activity.runOnUiThread(() -> {
                // Without detaching, setChecked would fire chkChange and write pinAktif back to
                // storage. For example, a stored "1" would be saved again as "1".
                chkEnablePin.setOnCheckedChangeListener(null);
                String pinAktif = settings.get("pinAktif");
                // A missing value, or any value other than "1", leaves the box unchecked.
                chkEnablePin.setChecked(pinAktif != null && pinAktif.equals("1"));
                chkEnablePin.setOnCheckedChangeListener(chkChange);
                txtName.setText(settings.get("nama"));
                txtEmail.setText(settings.get("email"));
            });
        });

        view.findViewById(R.id.set_btnGantiPin).setOnClickListener(v -> {
            // The dialog reads from the same map that saveSetting updates, so a second open sees
            // the PIN saved by the first. Taps before the background load has finished are ignored.
            if(settings == null) {
                return;
            }
            ChangePinDialog d = new ChangePinDialog(view,settings);
            // Only a validated new PIN reaches this callback. pinFirst becomes "0", so later opens
            // of the dialog ask for the old PIN, which is checked against the pin saved next.
            d.setResultCallback((result) -> {
                saveSetting(activity,"pinFirst","0");
                saveSetting(activity,"pin",(String)result);
            });
            d.show(activity.getSupportFragmentManager(),null);
        });

        view.findViewById(R.id.set_btnBackup).setOnClickListener((v) -> {
            BackupFragment frag = new BackupFragment(activity);
            ((MainActivity)getActivity()).showFragment(frag,null);
        });

        view.findViewById(R.id.set_btnExport).setOnClickListener((v) -> {
            // The progress dialog is shown on the UI thread before the work is queued.
            activity.showProgressDialog();
            executor.submit(() -> {
                // The transaksi, tag and savings stores are closed before their storage path is
                // zipped, so the files are not held open during the copy.
                activity.getTransaksiModel().closeAll();
                activity.getTagModel().close();
                activity.getSavingsStore().closeAll();
                try {
                    Date d = new Date();
                    // The name is the prefix followed by year, month, day, an underscore, hour,
                    // minute and second, so each export made in a different second gets its own
                    // file.
                    String newName = "Catatan_Tabungan_Backup_"+
                            new SimpleDateFormat("yyyyMMdd_HHmmss").format(d)+
                            ".zip";

                    Log.d("SettingsPage","zipping "+activity.getStoragePath()+" to "+activity.getExternalCacheDir().getAbsolutePath()+"/"+newName);
                    activity.setProgressMessage("Mengumpulkan data");
                    // Zips the whole storage path into the external cache directory under the
                    // generated name.
                    new ZipUtil().zip(activity.getStoragePath(),activity.getExternalCacheDir().getAbsolutePath()+"/"+newName);
                    Log.d("SettingsPage","zip done");
                    activity.setProgressMessage("Mempersiapkan pilihan");

                    // The exported file and the share target are left on the activity for its
                    // later use.
                    activity.exportFile = new File(activity.getExternalCacheDir().getAbsolutePath()+"/"+newName);
                    activity.shareTarget = "";

                    SafShareHelper shareHelper = new SafShareHelper();
                    // The same pair of steps the import button takes before opening its picker,
                    // done here before the share chooser appears.
                    activity.suppressLock = true;
                    StApp.startStayup(activity);
                    // The callback receives the chosen target component. Its class name overwrites
                    // the empty shareTarget set above.
                    shareHelper.shareFile(activity,activity.exportFile,"application/zip","com.solbenix.savingstrackermobile_v1", (x) -> {
                        Log.d("SettingsPage","received "+x.getPackageName()+" "+x.getClassName()+" "+x.getShortClassName());
                        activity.shareTarget = x.getClassName();
                    });
                }
                catch(IOException e) {
                    e.printStackTrace();
                    activity.runOnUiThread(() -> {
                        activity.hideProgressDialog();
                        new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme))
                                .setTitle("Info").setMessage("Export gagal").show();
                    });
                }

            });
        });

        view.findViewById(R.id.set_btnImport).setOnClickListener((v) -> {
            // The file picker opens only after the user confirms in this page, through its result
            // callback.
            final ConfirmImportPage d = new ConfirmImportPage(view);
            d.setResultCallback((x) -> {
                SafShareHelper shareHelper = new SafShareHelper();
                activity.suppressLock = true;
                StApp.startStayup(activity);
                // The picker is started against the activity and filtered to zip files.
                shareHelper.openFilePicker(activity,"application/zip");
            });
            d.show(activity.getSupportFragmentManager(),null);
        });

        view.findViewById(R.id.set_btnDataRecovery).setOnClickListener(v -> {
            activity.showFragment(new DataRecoveryPage(),null);
        });

        // Opens the app's store listing through any app that handles ACTION_VIEW for that URI.
        view.findViewById(R.id.set_btnRateUs).setOnClickListener((v) -> {
            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.solbenix.savingstrackermobile_v1"));
            startActivity(in);
        });

        view.findViewById(R.id.set_btnAbout).setOnClickListener(v->{
            activity.showFragment(new AboutPage(),null);
        });

    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // shutdown accepts no new tasks but lets queued and running ones finish. An export in
        // progress therefore continues after the view is gone.
        executor.shutdown();
    }

    /**
     * Fragment that shows the installed version name and two buttons that open store pages.
     */
    public static class AboutPage extends Fragment {
        @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

            return inflater.inflate(R.layout.layout_about,null);
        }

        @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            try {
                Activity a = getActivity();
                PackageInfo pInfo = a.getPackageManager().getPackageInfo(a.getPackageName(),0);
                TextView txtVer = view.findViewById(R.id.abt_txtVer);
                txtVer.setText("versi "+pInfo.versionName);
                TextView btnFeedback = view.findViewById(R.id.abt_btnFeedback);
                btnFeedback.setOnClickListener((x) -> {
                    Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.solbenix.savingstrackermobile_v1"));
                    startActivity(in);
                });
                TextView btnBeta = view.findViewById(R.id.abt_btnJoinBeta);
                btnBeta.setOnClickListener((x) -> {
                    Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/apps/testing/com.solbenix.savingstrackermobile_v1"));
                    startActivity(in);
                });
            }
            catch(PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dialog that sets a new PIN of at least four characters, entered twice. It asks for the old
     * PIN only once a PIN has been set, and returns the new PIN through resultCallback.
     */
    public static class ChangePinDialog extends BaseDialog {

        /**
         * The same map object SettingsPage holds, so updates made there show up here.
         */
        private SparseMap<String,String> settings;

        public ChangePinDialog(View anchorView, SparseMap<String, String> settings) {
            super(anchorView);
            this.settings = settings;
        }

        @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.layout_change_pin,container,false);
        }

        @Override public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
            final View txtOldPinTitle = view.findViewById(R.id.chp_txtOldPinTitle);
            final EditText txtOldPin = view.findViewById(R.id.chp_txtOldPin);

            // Both values are read once, when the view is created. They decide the layout and the
            // old-PIN check for this showing.
            final String pinFirst = settings.get("pinFirst");
            final String pin = settings.get("pin");

            // A missing pinFirst, or "1", means no PIN has been set yet, so the old-PIN row is
            // hidden.
            if(pinFirst == null || pinFirst.equals("1")) {
                txtOldPinTitle.setVisibility(View.GONE);
                txtOldPin.setVisibility(View.GONE);
            }

            view.findViewById(R.id.chp_btnCancel).setOnClickListener((v) -> {
                dismiss();
            });

            view.findViewById(R.id.chp_btnSave).setOnClickListener((v) -> {
                TextView errMsg = view.findViewById(R.id.chp_txtMsg);

                // The old PIN is checked only when pinFirst is "0" and a PIN exists, against the
                // map's value at tap time. For example, with pin "1234", typing "1243" shows the
                // error and nothing is saved.
                if(pinFirst != null && pinFirst.equals("0") && pin != null && !txtOldPin.getText().toString().equals(settings.get("pin"))) {
                    errMsg.setText("Pin lama salah");
                    errMsg.setVisibility(View.VISIBLE);
                }
                else {
                    EditText txtNewPin = view.findViewById(R.id.chp_txtNewPin);
                    EditText txtConfirm = view.findViewById(R.id.chp_txtConfirmPin);

                    // The length counts characters, so "123" is rejected and "1234" passes.
                    if(txtNewPin.getText().toString().length()<4) {
                        errMsg.setText("Pin minimal harus 4 digit");
                        errMsg.setVisibility(View.VISIBLE);
                    }
                    else if(!txtNewPin.getText().toString().equals(txtConfirm.getText().toString())) {
                        errMsg.setText("Konfirmasi pin berbeda");
                        errMsg.setVisibility(View.VISIBLE);
                    }
                    else {
                        // The callback receives the new PIN as a String. The dialog dismisses
                        // whether or not a callback is set.
                        if(resultCallback != null) {
                            resultCallback.call(txtNewPin.getText().toString());
                        }
                        dismiss();
                    }
                }
            });
        }

    }
}
