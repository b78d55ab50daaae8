/*
 * Guides the user through recovering savings folders left on storage that have no matching saving
 * record. A single step counter drives the screens. showStep puts a RecoveryStepFragment with the
 * step's layout into this page's frame, and that fragment's onViewCreated calls back into bindStep
 * to wire the screen. Step 1 scans on a single-thread executor and moves to step 3 when folders
 * are found, or step 2 when none are. Step 3 lists each folder with a transaction preview, and
 * restoring creates a new saving for each ticked folder, copies its files, then moves to step 4.
 */
package com.solbenix.savingstrackermobile_v1;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.solbenix.androidutil.DimensionConverter;
import com.solbenix.androidutil.FileUtils;
import com.solbenix.androidutil.StringUtils;
import com.solbenix.savingstrackermobile_v1.account.SavingsRepository;
import com.solbenix.savingstrackermobile_v1.transaksi.TransaksiModel;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataRecoveryPage extends BaseFragment {
 /**
  * Created in onViewCreated and shut down in onDestroyView. Scan and restore tasks run on it one
  * at a time, so a restore never overlaps a scan.
  */
 ExecutorService executor;

 private View rootView;
 /**
  * Screen state: 0 intro, 1 scanning, 2 nothing found, 3 results, 4 restore done. Any other value
  * makes showStep do nothing.
  */
 private int step = 0;
 /**
  * Written by the scan task on the executor thread and read by the step 3 screen and by the
  * restore. Its indices match the order of rows in the list view.
  */
 private ArrayList<ScanResult> scanResults;
 /**
  * Reset by scanOrphans and filled with one false per scanned folder.
  */
 private ArrayList<Boolean> selected = new ArrayList<>();

 /**
  * Opens dirPath/transaksi.db through a throwaway SQLiteOpenHelper at version 1 whose onCreate and
  * onUpgrade are empty, so it neither creates nor alters tables. The callers pass only folders
  * that contain transaksi.db. It loads up to limit transactions through the activity's
  * TransaksiModel with the tag model, closes the database, and returns the folder path with those
  * transactions.
  */
 private ScanResult loadSimpanan(String dirPath, int limit) {
  MainActivity activity = (MainActivity) getActivity();

  SQLiteDatabase transactionDb = new SQLiteOpenHelper(activity, dirPath + "/transaksi.db", null, 1) {
   @Override
   public void onCreate(SQLiteDatabase db) { }
   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
   }
  }.getReadableDatabase();
  // One-slot array passed to loadTransaksi as an out parameter.
  int[] count = new int[1];

  ScanResult sr = new ScanResult();
  sr.dirPath = dirPath;
  TransaksiModel transaksiModel = activity.getTransaksiModel();
  TagModel tagModel = activity.getTagModel();
  TransaksiModel.QueryFilter qf = new TransaksiModel.QueryFilter();
  qf.limit = limit;
  sr.transactions = transaksiModel.loadTransaksi(transactionDb, tagModel, qf, true, count);
  transactionDb.close();

  return sr;
 }

 /**
  * Handles each chosen index in order. It adds a new saving to the main database, then copies the
  * orphan folder's contents into storagePath/newId, skipping ext_attr.db. Files go through
  * copyFile and subfolders through copy. An IOException stops the loop, and savings added for
  * earlier indices remain.
  */
 private void restoreSelected(ArrayList<Integer> listIndices) throws IOException {
  Log.d("DataRcovPage", "importSelectedSimpanans");
  MainActivity activity = (MainActivity) getActivity();
  SavingsRepository savingsRepository = activity.getSavingsStore();

  for (int i = 0; i < listIndices.size(); i++) {
   int idx = listIndices.get(i);
   ScanResult sr = scanResults.get(idx);
   // The name uses index plus one, matching the label on the results list. For example, indices
   // [0, 2] give "Tabungan 1" and "Tabungan 3".
   long newId = savingsRepository.addSavings(savingsRepository.getMainDb(), "Tabungan " + (idx + 1), "Tabungan", 0);
   Log.d("DataRcovPage", "inserted with id " + newId + ". now copying " + sr.dirPath + " to " + activity.getStoragePath() + "/" + newId);

   File target = new File(activity.getStoragePath() + "/" + newId).getCanonicalFile();
   // When the new id is the orphan folder's own number, its files are already in place: copying
   // them onto themselves would empty them.
   if (new File(sr.dirPath).getCanonicalFile().equals(target)) {
    continue;
   }
   // Another folder under the new id's name, such as an orphan not restored yet, is first moved
   // aside under a name no saving id takes, so it is not written over and a later scan still finds it.
   if (target.exists()) {
    // The suffix is the current time in milliseconds, so folder 5 becomes 5_ followed by that
    // time. If the rename fails, the whole restore aborts with IOException.
    File aside = new File(target.getPath() + "_" + System.currentTimeMillis());
    if (!target.renameTo(aside)) throw new IOException("cannot move " + target + " aside");
    // Any scan result still pointing at the moved folder is repointed to its new path, so a later
    // index in this same loop copies from where the files now are.
    for (ScanResult other : scanResults) {
     if (new File(other.dirPath).getCanonicalFile().equals(target)) other.dirPath = aside.getPath();
    }
   }
   // If listFiles returns null, files.length throws NullPointerException, which the restore
   // handler's RuntimeException catch turns into the error dialog.
   File[] files = new File(sr.dirPath).listFiles();
   for (int j = 0; j < files.length; j++) {
    // ext_attr.db is never copied, so the new saving's folder gets no copy of that file from the
    // orphan.
    if (files[j].getName().equals("ext_attr.db")) {
     continue;
    }
    if (files[j].isFile()) {
     FileUtils.copyFile(files[j], new File(activity.getStoragePath() + "/" + newId + "/" + files[j].getName()));
    }
    else if (files[j].isDirectory()) {
     FileUtils.copy(files[j], new File(activity.getStoragePath() + "/" + newId + "/" + files[j].getName()));
    }
   }
  }
 }

 /**
  * Gathers candidate folders from two places. When the storage path equals the external files dir,
  * the first place is the Catatan_Tabungan folder on shared storage and the second is the external
  * files dir. Otherwise the first is the external files dir and the second is the storage path.
  * Every subfolder of the first place holding transaksi.db is kept. In the second place,
  * subfolders named after an existing saving id are dropped. Each kept folder is loaded with up to
  * ten transactions while progress is posted to the UI thread.
  */
 private ArrayList<ScanResult> scanOrphans() {
  MainActivity activity = (MainActivity) getActivity();
  String dir1 = activity.getStoragePath();
  String dir2 = activity.getExternalFilesDir(null).getAbsolutePath();

  String firstDirPath, alternateDirPath;
  if (dir1.equals(dir2)) {
   firstDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Catatan_Tabungan";
   alternateDirPath = dir2;
  }
  else {
   firstDirPath = dir2;
   alternateDirPath = dir1;
  }

  // Read orphan dirs to import
  File[] listFiles = null;
  ArrayList<String> alDirPathToScan = new ArrayList<>();
  ArrayList<ScanResult> results = new ArrayList<>();
  if (firstDirPath != null) {
   try {
    Log.d("DataRcovPage", "reading first dir " + firstDirPath);
    listFiles = new File(firstDirPath).listFiles();
   } catch (Exception ex) {
    ex.printStackTrace();
    listFiles = new File[0];
   }
   // listFiles gives null when the path is not a readable directory. Both that case and an
   // exception become an empty array, so the scan goes on to the second place.
   if (listFiles == null) listFiles = new File[0];
   for (int i = 0; i < listFiles.length; i++) {
    File f = listFiles[i];
    boolean hasDb = new File(f.getAbsolutePath() + "/transaksi.db").exists();
    Log.d("DataRcovPage", f.getName() + " isDir " + (f.isDirectory() ? 1 : 0) + " db exists " + (hasDb ? 1 : 0));
    // Only folders holding transaksi.db count; plain files and folders without it are skipped.
    if (!f.isDirectory() || !hasDb) continue;
    alDirPathToScan.add(f.getAbsolutePath());
   }
  }

  ArrayList<Integer> existedSimpananIds = new ArrayList<>();
  SavingsRepository savingsRepository = activity.getSavingsStore();
  // Ids of savings already recorded, taken from the SparseArray keys.
  SparseArray<SavingsRepository.SavingsItem> savings = savingsRepository.getAllSavings(savingsRepository.getMainDb());
  for (int i = 0; i < savings.size(); i++) {
   existedSimpananIds.add(savings.keyAt(i));
  }

  Log.d("DataRcovPage", "existedSimpananIds: " + StringUtils.join(",", existedSimpananIds));

  try {
   Log.d("DataRcovPage", "reading second dir " + alternateDirPath);
   listFiles = new File(alternateDirPath).listFiles();
  } catch (Exception ex) {
   ex.printStackTrace();
   listFiles = new File[0];
  }
  if (listFiles == null) listFiles = new File[0];
  for (int i = 0; i < listFiles.length; i++) {
   File f = listFiles[i];
   boolean hasDb = new File(f.getAbsolutePath() + "/transaksi.db").exists();
   Log.d("DataRcovPage", f.getName() + " isDir " + (f.isDirectory() ? 1 : 0) + " db exists " + (hasDb ? 1 : 0));
   if (!f.isDirectory() || !hasDb) continue;
   boolean exists = false;
   for (int j = 0; j < existedSimpananIds.size(); j++) {
    // The match is on exact name text. With saving id 7 present, folder "7" is known, while "07"
    // or "7_123" is still offered.
    if (f.getName().equals(existedSimpananIds.get(j) + "")) {
     exists = true;
     break;
    }
   }
   if (exists) continue;
   alDirPathToScan.add(f.getAbsolutePath());
  }

  selected = new ArrayList<>();
  for (int i = 0; i < alDirPathToScan.size(); i++) {
   String dirPath = alDirPathToScan.get(i);
   Log.d("DataRcovPage", "scanning path " + dirPath);
   // Ten is the number of preview transactions shown per folder on the results screen.
   results.add(loadSimpanan(dirPath, 10));
   selected.add(false);
   int finalI = i;

   // The bar's max is the folder count plus one. Inside the loop every folder but the last posts
   // its index, and the post after the loop sets the count. For example, 3 folders post 0 and 1,
   // then 3 out of a max of 4.
   if (i < alDirPathToScan.size() - 1) {
    activity.runOnUiThread(() -> {
     ProgressBar progressBar = getView().findViewById(R.id.rcov_progressBar);
     progressBar.setMax(alDirPathToScan.size() + 1);
     progressBar.setProgress(finalI);
    });
   }
  }

  activity.runOnUiThread(() -> {
   ProgressBar progressBar = getView().findViewById(R.id.rcov_progressBar);
   progressBar.setMax(alDirPathToScan.size() + 1);
   progressBar.setProgress(alDirPathToScan.size());
  });

  return results;
 }

 @Override
 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
  Log.d("DataRcovPage", "onCreateView");
  // An empty frame with a generated id is the container that showStep replaces with each step's
  // fragment, since replace finds its container by id.
  FrameLayout frame = new FrameLayout(new ContextThemeWrapper(getActivity(), R.style.AppTheme));
  frame.setId(View.generateViewId());
  return frame;
 }

 @Override
 public void onViewCreated(View view, Bundle savedInstanceState) {
  // Created before showStep because step 1's binding submits work to it.
  executor = Executors.newSingleThreadExecutor();
  showStep();
 }

 @Override
 public void onDestroyView() {
  super.onDestroyView();
  // shutdown lets a queued or running scan or restore finish rather than interrupting it.
  executor.shutdown();
 }

 /**
  * Called by each step fragment once its layout exists, and wires that layout for the current
  * step. For step 1 it also starts the scan, so each time the scanning fragment's view is created,
  * a new scan is submitted.
  */
 public void bindStep(View v) {
  rootView = v;
  if (step == 0) {
   rootView.findViewById(R.id.rcov_btnStart).setOnClickListener((vi) -> {
    step = 1;
    showStep();
   });
   rootView.findViewById(R.id.rcov_intro_btnBack).setOnClickListener((vi) -> {
    getActivity().getSupportFragmentManager().popBackStack();
   });
  }
  else if (step == 1) {
   executor.submit(() -> {
    scanResults = scanOrphans();
    // The next step is chosen on the worker thread: 3 when at least one folder was found,
    // otherwise 2. showStep then runs on the UI thread because it commits a fragment transaction.
    step = scanResults.size() > 0 ? 3 : 2;
    getActivity().runOnUiThread(() -> {
     showStep();
    });
   });
  }
  else if (step == 3) {
   MainActivity activity = (MainActivity) getActivity();

   TextView txtDataFoundInfo = rootView.findViewById(R.id.rcov_txtDataFoundInfo);
   txtDataFoundInfo.setText("Ditemukan " + scanResults.size() + " tabungan tidak tertaut");

   final LinearLayout listSimpanan = rootView.findViewById(R.id.rcov_listSimpanan);
   ContextThemeWrapper themedCtx = new ContextThemeWrapper(activity, R.style.AppTheme);
   DimensionConverter dc = new DimensionConverter(activity);
   // Row i is labelled with i plus one, the same name restoreSelected gives the new saving for
   // index i.
   for (int i = 0; i < scanResults.size(); i++) {
    ScanResult scanResult = scanResults.get(i);
    View vContainer = activity.getLayoutInflater().inflate(R.layout.rcov_simpanan_view, null);

    TextView txtNama = vContainer.findViewById(R.id.rcovsim_txtSimpananNama);
    txtNama.setText("Tabungan " + (i + 1));

    TextView txtSaldo = vContainer.findViewById(R.id.rcovsim_txtSimpananSaldo);
    NumberFormat nf = activity.getNumberFormat();
    if (scanResult.transactions.size() > 0) {
     // The shown balance is the saldo of the first transaction in the loaded list.
     txtSaldo.setText(nf.format(scanResult.transactions.get(0).saldo));

     TableLayout listTrTableLayout = vContainer.findViewById(R.id.rcovsim_listTransaksi);
     for (int j = 0; j < scanResult.transactions.size(); j++) {
      TransaksiModel.Transaksi transaksi = scanResult.transactions.get(j);
      TableRow trView = new TableRow(themedCtx);
      trView.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      trView.setDividerDrawable(getResources().getDrawable(R.drawable.divider, activity.getTheme()));
      trView.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
      TextView tKet = new TextView(themedCtx);
      tKet.setText(transaksi.keterangan);
      tKet.setTextSize(12.f);
      tKet.setEllipsize(TextUtils.TruncateAt.END);
      tKet.setMaxLines(2);
      TableRow.LayoutParams lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.weight = 1.f;

      tKet.setLayoutParams(lp);
      trView.addView(tKet);

      TextView tValue = new TextView(themedCtx);
      // The amount column is kredit minus debet. For example, kredit 50 with debet 20 shows 30,
      // and debet 20 alone shows -20.
      tValue.setText(nf.format((transaksi.kredit - transaksi.debet)));
      tValue.setGravity(Gravity.RIGHT);
      tValue.setTextSize(12.f);
      tValue.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT));
      trView.addView(tValue);

      TextView tSaldo = new TextView(themedCtx);
      tSaldo.setText(nf.format(transaksi.saldo));
      tSaldo.setGravity(Gravity.RIGHT);
      tSaldo.setTextSize(12.f);
      tSaldo.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT));
      trView.addView(tSaldo);

      listTrTableLayout.addView(trView);
     }
    }
    else {
     // With no transactions, the balance shows zero and the table gets a single placeholder row.
     txtSaldo.setText(nf.format(0));

     TableLayout listTrTableLayout = vContainer.findViewById(R.id.rcovsim_listTransaksi);
     TableRow trView = new TableRow(themedCtx);
     trView.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

     TextView tKet = new TextView(themedCtx);
     tKet.setText("Tidak ada transaksi");
     tKet.setTextSize(12.f);
     tKet.setEllipsize(TextUtils.TruncateAt.END);
     tKet.setMaxLines(2);
     TableRow.LayoutParams lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
             ViewGroup.LayoutParams.WRAP_CONTENT);
     lp.weight = 1.f;

     tKet.setLayoutParams(lp);
     trView.addView(tKet);

     listTrTableLayout.addView(trView);
    }

    // The header toggles the transaction list between visible and gone, with ">" as the arrow text
    // when collapsed and "v" when expanded.
    vContainer.findViewById(R.id.rcovsim_header).setOnClickListener((view) -> {
     View listTrContainer = vContainer.findViewById(R.id.rcovsim_listTrContainer);
     TextView txtArrow = vContainer.findViewById(R.id.rcovsim_txtArrow);
     if (listTrContainer.getVisibility() == View.VISIBLE) {
      listTrContainer.setVisibility(View.GONE);
      txtArrow.setText(">");
     }
     else {
      listTrContainer.setVisibility(View.VISIBLE);
      txtArrow.setText("v");
     }
    });

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = (int) dc.dpToPx(10);
    vContainer.setLayoutParams(params);

    // Rows are added in scanResults order, so child i of listSimpanan belongs to scanResults index
    // i, which the restore button relies on.
    listSimpanan.addView(vContainer);
   }

   View btnRestore = rootView.findViewById(R.id.rcov_btnRestore);
   btnRestore.setOnClickListener((vi) -> {
    activity.showProgressDialog();
    activity.setProgressMessage("Memproses...");
    ArrayList<Integer> listIndices = new ArrayList<>();
    // Checkbox state is read here on the UI thread before submitting, because the worker thread
    // must not touch views.
    for (int i = 0; i < scanResults.size(); i++) {
     View sView = listSimpanan.getChildAt(i);
     CheckBox simCb = sView.findViewById(R.id.rcovsim_checkBox);
     Log.d("DataRcovPage", i + " ischecked: " + simCb.isChecked());
     if (simCb.isChecked()) listIndices.add(i);
    }

    // The progress dialog is hidden after a successful restore and after any exception.
    executor.submit(() -> {
     try {
      restoreSelected(listIndices);
      activity.runOnUiThread(() -> {
       activity.hideProgressDialog();

       step = 4;
       showStep();
      });
     } catch (IOException | RuntimeException e) {
      e.printStackTrace();
      activity.runOnUiThread(() -> {
       activity.hideProgressDialog();

       new AlertDialog.Builder(getActivity())
               .setTitle("Info").setMessage("Error I/O").show();
      });
     }
    });
   });

   View btnCancel = rootView.findViewById(R.id.rcov_btnCancel);
   btnCancel.setOnClickListener((vi) -> {
    activity.getSupportFragmentManager().popBackStack();
   });
  }
  else if (step == 2) {
   View btnBack = rootView.findViewById(R.id.rcov_dnf_btnBack);
   btnBack.setOnClickListener((vi) -> {
    getActivity().getSupportFragmentManager().popBackStack();
   });
  }
  else if (step == 4) {
   View btnOk = rootView.findViewById(R.id.rcov_btnOk);
   btnOk.setOnClickListener((vi) -> {
    getActivity().getSupportFragmentManager().popBackStack();
   });
  }
 }

 /**
  * Builds a fresh fragment for the step's layout and replaces this page's frame with it. getView()
  * must be non-null, so this only works while the page's view exists.
  */
 public void showStep() {
  RecoveryStepFragment f;
  if (step == 0) {
   f = new RecoveryStepFragment(R.layout.layout_recov_intro, this);
  }
  else if (step == 1) {
   f = new RecoveryStepFragment(R.layout.layout_recov_scanning, this);
  }
  else if (step == 3) {
   f = new RecoveryStepFragment(R.layout.layout_recov_datafound, this);
  }
  else if (step == 2) {
   f = new RecoveryStepFragment(R.layout.layout_recov_datanotfound, this);
  }
  else if (step == 4) {
   f = new RecoveryStepFragment(R.layout.layout_recov_restoresuccess, this);
  }
  else return;

  FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
  t.replace(getView().getId(), f);
  t.commit();
 }

 /**
  * One found folder: its path, which restoreSelected may repoint after moving a folder aside, and
  * its preview transactions.
  */
 public static class ScanResult {
  public String dirPath;
  public ArrayList<TransaksiModel.Transaksi> transactions;
 }

 /**
  * Inflates the given layout through Fragment's layout-id constructor and passes the view back to
  * the page, which holds all step state.
  */
 public static class RecoveryStepFragment extends Fragment {
  DataRecoveryPage recoveryPage;

  public RecoveryStepFragment(int layoutId, DataRecoveryPage recoveryPage) {
   super(layoutId);
   this.recoveryPage = recoveryPage;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
   super.onViewCreated(view, savedInstanceState);
   recoveryPage.bindStep(view);
  }
 }
}
