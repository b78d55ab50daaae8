/*
 * Shows the home list of savings and sends each tap to another page through
 * MainActivity.showFragment. On each resume, loadSavings reads all savings and each one's latest
 * saldo on the single-thread executor, then posts showSavings to the UI thread, which rebuilds the
 * rows from scratch. Each row opens the saving's own page, the edit page filled from the saving's
 * fields, or a delete dialog. After a delete, the dialog's callback queues tag cleanup on the same
 * executor and then reloads the list.
 */
package com.solbenix.savingstrackermobile_v1;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solbenix.savingstrackermobile_v1.account.AddSavingPage;
import com.solbenix.savingstrackermobile_v1.account.DeleteSimpananDialog;
import com.solbenix.savingstrackermobile_v1.account.SavingsRepository;
import com.solbenix.savingstrackermobile_v1.account.SimpananHomeFragment;
import com.solbenix.savingstrackermobile_v1.transaksi.BrowseTransaksiFragment;
import com.solbenix.savingstrackermobile_v1.transaksi.TransaksiModel;

import java.text.NumberFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Home page: every saving with its icon, name and latest balance, plus the entries to add a
 * saving, browse transactions and open the settings. The list is read on a single background
 * executor and rebuilt on the UI thread on every resume.
 */
public class HomeFragment extends BaseFragment {

    /**
     * A single thread runs tasks one at a time in submission order, so a reload submitted after
     * the tag cleanup only starts once that cleanup has finished.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The host must be a MainActivity, or this cast throws. The click lambdas below capture
        // this reference.
        final MainActivity activity = (MainActivity) getActivity();

        // Each button pushes a new page instance, passing null as the second argument.
        view.findViewById(R.id.home_btnTambahSimpanan).setOnClickListener(v -> {
            activity.showFragment(new AddSavingPage(), null);
        });
        view.findViewById(R.id.home_btnTelusuriTransaksi).setOnClickListener(v -> {
            activity.showFragment(new BrowseTransaksiFragment(), null);
        });
        view.findViewById(R.id.home_btnPengaturan).setOnClickListener(v -> {
            activity.showFragment(new SettingsPage(), null);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("HomePage", "onResume");
        // Reloading on every resume picks up savings added, edited or deleted on pages opened from
        // here once the user comes back.
        loadSavings();
    }

    /**
     * Reads every saving and, from its own transaksi database, the saldo of its latest
     * transaction (0 without transactions) into SavingsItem.amount.
     */
    private void loadSavings() {
        // The activity is read here on the UI thread at submit time, and the background task uses
        // that captured reference.
        final MainActivity activity = (MainActivity) getActivity();
        executor.submit(() -> {
            SavingsRepository repository = activity.getSavingsStore();
            TransaksiModel transaksiModel = activity.getTransaksiModel();
            // SparseArray iterates in ascending key order, so rows appear in that order.
            SparseArray<SavingsRepository.SavingsItem> savings = repository.getAllSavings(repository.getMainDb());
            for (int i = 0; i < savings.size(); i++) {
                SavingsRepository.SavingsItem saving = savings.valueAt(i);
                // Each saving's own transaksi database is opened by its id. The stored amount is
                // overwritten with the latest saldo.
                saving.amount = transaksiModel.getLatestSaldo(transaksiModel.openDatabase(saving.id), null);
            }
            // Views may only be touched on the UI thread, so the finished array is handed over
            // there.
            activity.runOnUiThread(() -> showSavings(activity, repository, savings));
        });
    }

    private void showSavings(MainActivity activity, SavingsRepository repository, SparseArray<SavingsRepository.SavingsItem> savings) {
        View view = getView();
        // The view is gone when the page was left before the load finished.
        if (view == null) {
            return;
        }
        NumberFormat numberFormat = activity.getNumberFormat();
        LinearLayout listSimpanan = view.findViewById(R.id.home_listSimpanan);
        // Clearing first keeps repeated resumes from stacking duplicate rows.
        listSimpanan.removeAllViews();
        for (int i = 0; i < savings.size(); i++) {
            SavingsRepository.SavingsItem saving = savings.valueAt(i);
            // With attachToRoot false, the row is only sized for the list. It is added at the end
            // of the loop, after its listeners are set.
            View row = activity.getLayoutInflater().inflate(R.layout.layout_home_row, listSimpanan, false);
            ((ImageView) row.findViewById(R.id.home_rowIcon)).setImageResource(repository.getIconResId(saving.type, saving.iconId));
            ((TextView) row.findViewById(R.id.home_rowNama)).setText(saving.name);
            ((TextView) row.findViewById(R.id.home_rowSaldo)).setText("Rp " + numberFormat.format(saving.amount));

            // Each lambda captures the saving from its own iteration, so each row opens its own
            // saving.
            row.setOnClickListener(v -> {
                SimpananHomeFragment simpananHome = new SimpananHomeFragment();
                Bundle args = new Bundle();
                args.putInt("simpananId", saving.id);
                simpananHome.setArguments(args);
                activity.showFragment(simpananHome, null);
            });

            row.findViewById(R.id.home_rowBtnUbah).setOnClickListener(v -> {
                AddSavingPage addSavingPage = new AddSavingPage();
                Bundle args = new Bundle();
                // These arguments carry the current values into AddSavingPage, so it opens on the
                // existing saving instead of an empty one.
                args.putInt("id", saving.id);
                args.putString("nama", saving.name);
                args.putString("tipe", saving.type);
                args.putInt("iconId", saving.iconId);
                addSavingPage.setArguments(args);
                activity.showFragment(addSavingPage, null);
            });

            row.findViewById(R.id.home_rowBtnHapus).setOnClickListener(v -> {
                DeleteSimpananDialog deleteDialog = new DeleteSimpananDialog(getView());
                Bundle args = new Bundle();
                args.putInt("simpananId", saving.id);
                deleteDialog.setArguments(args);
                // Called once the saving is deleted: the tags that no remaining transaction uses
                // are dropped before the list is read again.
                deleteDialog.setResultCallback(result -> {
                    // Submitted before loadSavings queues its read, so the single executor
                    // finishes the tag cleanup first.
                    executor.submit(() -> {
                        TagModel tagModel = activity.getTagModel();
                        tagModel.deleteUnusedTags(tagModel.getDatabase(), repository.getAllSavings(repository.getMainDb()), activity.getTransaksiModel());
                    });
                    // This call itself only submits a task, so it returns at once on whatever
                    // thread calls the callback.
                    loadSavings();
                });
                // The dialog's simple class name serves as its fragment tag.
                deleteDialog.show(activity.getSupportFragmentManager(), DeleteSimpananDialog.class.getSimpleName());
            });

            listSimpanan.addView(row);
        }
    }
}
