/*
 * Shows the app's backups as rows and lets the user sign in to a Google account, make, sync,
 * delete and restore backups, or copy one into Downloads. All work goes through a BackupManager
 * that becomes available only when the activity binds the backup service in onViewCreated; until
 * then the manager, monitor and executor fields are null. Button handlers submit manager calls to
 * a two-thread executor, and the manager reports back through the listener fields, which post
 * their view changes to the UI thread. refreshBackupList rebuilds the rows under the manager's
 * itemsLock: syncRows sizes the list, each row is bound by index, and its RowHolder is recorded
 * for checkbox and progress updates.
 */
package com.solbenix.savingstrackermobile_v1.backup;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.solbenix.androidutil.Callback;
import com.solbenix.androidutil.ListUtils;
import com.solbenix.androidutil.ObservableExecutorManager;
import com.solbenix.androidutil.SparseMap;
import com.solbenix.savingstrackermobile_v1.MainActivity;
import com.solbenix.savingstrackermobile_v1.R;
import com.solbenix.savingstrackermobile_v1.StApp;
import com.solbenix.savingstrackermobile_v1.backup.service.BackupManager;
import com.solbenix.savingstrackermobile_v1.backup.service.BackupManager.BackupItem;
import com.solbenix.savingstrackermobile_v1.ConfirmImportPage;
import com.solbenix.savingstrackermobile_v1.BaseDialog;
import com.solbenix.savingstrackermobile_v1.BaseFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Scanner;
import java.util.Stack;
import java.util.concurrent.Executors;

public class BackupFragment extends BaseFragment {

   /**
    * Null until the service binding in onViewCreated assigns it; every click handler and listener
    * that reaches the manager depends on that binding having run.
    */
   private BackupManager backupManager = null;
   /**
    * Monitor taken from the bound service; serviceRunningListener is added to it on binding and
    * removed again in onDestroyView.
    */
   private ObservableExecutorManager serviceMonitor;
   /**
    * Built on binding from serviceMonitor over a fixed pool of two threads; manager work started
    * from buttons and dialogs is submitted here, off the UI thread.
    */
   ObservableExecutorManager.TrackedExecutor asyncRunner;
   /**
    * Last state passed to serviceRunningListener; syncRowsBind reads it so a row bound while work
    * is running shows progress icons instead of the unavailable marks.
    */
   private boolean serviceRunning = false;
   /**
    * One holder per bound row, keyed by its BackupItem. refreshBackupList clears it and
    * syncRowsBind refills it, both under backupManager.itemsLock; the checkbox logic and progress
    * icons look rows up through it.
    */
   private final SparseMap<BackupItem, RowHolder> rowHolders = new SparseMap<>();

   /**
    * Forwards the sign-in result intent to the manager. It is added to the activity's intent
    * listeners in onViewCreated and is also called directly from onActivityResult for request code
    * 7.
    */
   private final Callback<Intent> activityResultListener = data -> {
      backupManager.signInResultListener.call(data);
   };

   /**
    * Shows an error code as a long toast. It is called from executor threads, so the toast is
    * posted to the UI thread, and events arriving after the view is gone are dropped.
    */
   private final Callback<Integer> errorListener = errCode -> {

      // Check if the activity is ready and available.
      // If not, I just ignore this event.
      if (this.getView() == null)
         return;

      Activity activity = getActivity();
      activity.runOnUiThread(() -> Toast.makeText(activity, "Error code " + errCode, Toast.LENGTH_LONG).show());
   };

   /**
    * Switches the header between its signed-out and signed-in states. A null account shows the
    * sign-in link and disables the create, refresh and sync buttons; an account shows the sign-out
    * link and its email and enables them. The whole update runs on the UI thread and does nothing
    * once the view is gone.
    */
   private final Callback<GoogleSignInAccount> accountListener = account -> {
      getActivity().runOnUiThread(() -> {
         View view = getView();

         if (view == null) return;

         TextView txtSignIn = view.findViewById(R.id.bak_btnSignIn);
         TextView txtSignOut = view.findViewById(R.id.bak_btnSignOut);
         TextView txtAccountName = view.findViewById(R.id.bak_txtAccountName);
         View btnCreate = view.findViewById(R.id.bak_btnCreate);
         View btnRefresh = view.findViewById(R.id.bak_btnRefresh);

         View btnSync = view.findViewById(R.id.bak_btnSync);

         if (account == null) {
            txtSignIn.setVisibility(View.VISIBLE);
            txtSignOut.setVisibility(View.GONE);
            btnCreate.setEnabled(false);
            txtAccountName.setText("Tidak terhubung");
            btnRefresh.setEnabled(false);
            btnSync.setEnabled(false);
         } else {
            txtSignIn.setVisibility(View.GONE);
            txtSignOut.setVisibility(View.VISIBLE);
            btnCreate.setEnabled(true);
            txtAccountName.setText(account.getEmail());
            btnRefresh.setEnabled(true);
            btnSync.setEnabled(true);
         }
      });
   };

   private final Callback localChangeListener = o -> {
   };

   private final Callback remoteChangeListener = o -> {
   };

   /**
    * Receives the monitor's running state, once on binding and again on each change. It stores the
    * state for later row binding, shows the touch-blocking loading cover while running, and for
    * each row whose item lacks a local or remote copy swaps that side's unavailable mark for a
    * progress icon. Rows without a holder yet are skipped; syncRowsBind applies the same rule when
    * they are bound.
    */
   final private Callback<Boolean> serviceRunningListener = isRunning -> {
      serviceRunning = isRunning;
      View view = getView();

      Log.d("BackupPage", "onServiceIsRunningChanged " + isRunning + " view " + ((view == null) ? "null" : "available"));

      if (view == null) {
         Log.d("BackupPage", "onServiceIsRunningChanged return");
         return;
      }

      MainActivity activity = (MainActivity) getActivity();
      View loadingCover = view.findViewById(R.id.bak_loadingCover);
      activity.runOnUiThread(() -> loadingCover.setVisibility(isRunning ? View.VISIBLE : View.GONE));
      Log.d("BackupPage", "rendering progress icons " + isRunning);

      // For each row, show progress icon if the local or remote backup has not been available.
      synchronized (backupManager.itemsLock) {
         // Read under itemsLock so refreshBackupList cannot rebuild the items or the holders
         // partway through this loop.
         SparseMap<String, BackupItem> items = backupManager.getBackupItems();

         if (items == null) {
            Log.d("BackupPage", "onServiceIsRunningChanged done");
            return;
         }

         for (int i = 0; i < items.size(); i++) {
            // Get the current row.
            BackupItem backupItem = items.getValues().valueAt(i);
            RowHolder rowHolder = this.rowHolders.get(backupItem);

            if (rowHolder == null)
               continue;

            View rowView = rowHolder.rowView;

            // Get the unavailable and progress views.
            View localUnavailable = rowView.findViewById(R.id.bakrow_localUnavl);
            View localProgress = rowView.findViewById(R.id.bakrow_localProgress);
            View remoteUnavailable = rowView.findViewById(R.id.bakrow_remoteUnavl);
            View remoteProgress = rowView.findViewById(R.id.bakrow_remoteProgress);

            // Change the views on the UI thread.
            activity.runOnUiThread(() -> {
               // A side that is already present keeps its available mark; only a missing side
               // toggles between progress and unavailable.
               if (!backupItem.hasLocal) {
                  localUnavailable.setVisibility(isRunning ? View.GONE : View.VISIBLE);
                  localProgress.setVisibility(isRunning ? View.VISIBLE : View.GONE);
               }

               if (!backupItem.hasRemote) {
                  remoteUnavailable.setVisibility(isRunning ? View.GONE : View.VISIBLE);
                  remoteProgress.setVisibility(isRunning ? View.VISIBLE : View.GONE);
               }
            });
         }
      }
      Log.d("BackupPage", "onServiceIsRunningChanged done");
   };

   /**
    * Handle BackupManager updates
    */
   private final Callback updateListener = o -> {
      // Set as the manager's refresh listener in the binding callback, so each refresh it reports
      // rebuilds the rows from the manager's current items.
      refreshBackupList();
   };

   /**
    * Any row checkbox change recomputes the select-all box and whether the delete-selected button
    * shows.
    */
   private final CompoundButton.OnCheckedChangeListener rowCheckListener = (checkbox, checked) -> {
      updateSelectAllState();
   };

   /**
    * Copies the select-all box's state onto every bound row, then recomputes, so with no rows the
    * box ends up unchecked again.
    */
   private final CompoundButton.OnCheckedChangeListener selectAllListener = (checkbox, checked) -> {
      CheckBox realCheckbox = getView().findViewById(R.id.bak_chkSelectAll);

      for (int i = 0; i < this.rowHolders.size(); i++) {
         RowHolder rowHolder = this.rowHolders.getValues().valueAt(i);

         // Detach the listener so setChecked doesn't trigger it for every row.
         rowHolder.checkBox.setOnCheckedChangeListener(null);
         rowHolder.checkBox.setChecked(realCheckbox.isChecked());
         rowHolder.checkBox.setOnCheckedChangeListener(this.rowCheckListener);
      }

      updateSelectAllState();
   };

   /**
    * Links a bound row's view and checkbox to the BackupItem it shows; isSelected reads the live
    * checkbox state, so it reflects taps made after binding.
    */
   public static class RowHolder {
      BackupItem backupItem = null;
      View rowView = null;
      CheckBox checkBox = null;

      public boolean isSelected() {
         return checkBox.isChecked();
      }
   }

   /**
    * Divides by 1000 while the quotient stays above 1, stepping through the unit names, then
    * prints two decimals. Example: 2,500,000 gives 2500, then 2.5, then 0.0025 stops the loop, so
    * 2.5 is printed with MB; exactly 1000 gives a quotient of 1, which is not above 1, so it stays
    * 1000 with B.
    */
   private String formatSize(double size) {
      String[] unit = new String[]{"B", "KB", "MB", "GB"};
      int idx = 0;

      for (int i = 0; i < unit.length; i++) {
         double sizeReduced = size / 1e3;

         if (sizeReduced > 1) {
            size = sizeReduced;
            idx++;
         } else {
            break;
         }
      }

      return String.format("%.02f %s", size, unit[idx]);
   }


   /**
    * Rows are reused by index. Any views needed are inflated here, before posting, and the UI
    * thread appends and trims, inflating more only where an earlier post removed rows counted
    * here. Example: 3 existing rows and 5 items inflate 2 new rows; 7 rows and 5 items remove the
    * last 2.
    */
   private void syncRows(LinearLayout listView, int rowCount) {
      MainActivity activity = (MainActivity) getActivity();
      int childCount = listView.getChildCount();

      // Remove all if a message is displayed.
      if (childCount > 0 && listView.getChildAt(0) instanceof TextView)
         childCount = 0;

      // Add more if childCount < rowCount
      Stack<View> views = new Stack<>();
      // A list holding the placeholder message counts as empty, so one row is inflated per item
      // here; the posted code removes that message before appending.
      for (int i = childCount; i < rowCount; i++) {
         View inflated = activity.getLayoutInflater().inflate(R.layout.view_backup_row, null);
         views.push(inflated);
      }

      // Only the list edits are posted. Called on the UI thread, runOnUiThread runs this at once;
      // otherwise it queues ahead of the row binders that refreshBackupList posts next.
      activity.runOnUiThread(() -> {
         int childCountUi = listView.getChildCount();

         // Remove all if a message is displayed.
         if (childCountUi > 0 && listView.getChildAt(0) instanceof TextView) {
            listView.removeAllViews();
            childCountUi = 0;
         }

         // Surplus rows are cut from the end, keeping indices 0 to rowCount-1 for the binders that
         // follow.
         if (childCountUi > rowCount) {
            listView.removeViews(rowCount, childCountUi - rowCount);
         }

         for (int i = childCountUi; i < rowCount; i++) {
            // Each pop takes one view inflated above. The UI-side count decides how many are
            // appended; rows counted above that an earlier post removed are inflated here.
            listView.addView(views.isEmpty() ? activity.getLayoutInflater().inflate(R.layout.view_backup_row, null) : views.pop());
         }
      });
   }

   /**
    * Collects the items of every checked row and, once the confirm dialog is accepted, deletes
    * them on the executor and refreshes both the local and remote file lists.
    */
   private void deleteSelected() {
      View view = this.getView();
      MainActivity activity = (MainActivity) getActivity();
      ArrayList<BackupItem> backups = new ArrayList<>();

      // Holders are walked in map order, not screen order; only their checked state matters here.
      for (int i = 0; i < this.rowHolders.size(); i++) {
         RowHolder rowHolder = this.rowHolders.getValues().valueAt(i);

         if (rowHolder.isSelected())
            backups.add(rowHolder.backupItem);
      }

      // The dialog receives the same list the callback deletes, so its message and the deletion
      // cover the same items.
      DeleteConfirmFragment confirmFragment = new DeleteConfirmFragment(view, backups);
      confirmFragment.setResultCallback(o -> {
         // Deletion runs off the UI thread; refresh errors are only logged and show nothing to the
         // user.
         this.asyncRunner.submit(() -> {
            for (BackupItem backupItem : backups) {
               backupManager.deleteBackupItem(backupItem);
            }

            try {
               backupManager.refreshLocalFiles();
               backupManager.refreshRemoteFiles();
            } catch (IOException | NoSuchAlgorithmException e) {
               e.printStackTrace();
            }
         });
      });
      confirmFragment.show(activity.getSupportFragmentManager(), null);
   }

   /**
    * Rebuilds the list from the manager's items. It can run off the UI thread, so every view
    * change is posted. With no items the list is replaced by a message; otherwise the rows are
    * sized, each is bound by index, and the newest item date is shown as the last backup time.
    */
   private void refreshBackupList() {
      Log.d("BackupPage", "onUpdatedBackupItems");
      MainActivity activity = (MainActivity) getActivity();
      View view = getView();

      if (view == null) {
         Log.d("BackupPage", "view is null");
         return;
      }

      LinearLayout listView = view.findViewById(R.id.bak_listBackupItem);

      // Holding itemsLock keeps the items and the holder map steady while rows are sized and
      // binders posted; syncRowsBind takes the same lock when it records a holder.
      synchronized (backupManager.itemsLock) {
         SparseMap<String, BackupItem> items = this.backupManager.getBackupItems();
         // Holders from the previous build are dropped; each posted binder adds its row back, so
         // until they run the holder map is shorter than the list.
         this.rowHolders.clear();

         // Returning here skips updateSelectAllState, so the select-all box and delete-selected
         // button keep their previous state.
         if (items == null || items.size() == 0) {
            // If there are no items, then create a text view for messaging the user.
            TextView errorText = new TextView(new androidx.appcompat.view.ContextThemeWrapper(activity, R.style.AppTheme));
            errorText.setText("No backups found.");

            // Then, replace the existing content with that.
            activity.runOnUiThread(() -> {
               listView.removeAllViews();
               listView.addView(errorText);
            });

            return;
         }

         // Sync the rows on the listView.
         this.syncRows(listView, items.size());

         // Get the latest time for finding the latest backup time.
         long latestTime = Long.MIN_VALUE;

         // Row i shows the i-th value of the map; onContextItemSelected depends on this, looking
         // items up by the row index it stored as the menu item id.
         for (int i = 0; i < items.size(); i++) {
            BackupItem backupItem = items.getValues().valueAt(i);

            // Get latest time
            if (backupItem.date != null && backupItem.date.getTime() > latestTime)
               latestTime = backupItem.date.getTime();

            // A separate formatter per row, each used later on the UI thread by its own binder.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");

            // Posted after the syncRows post, so on the UI queue the row at index i already exists
            // when it is bound.
            activity.runOnUiThread(new BackupRowBinder(this, listView, i, activity, backupItem, sdf));
         }

         // Show the latest backup time.
         if (items.size() > 0 && latestTime != Long.MIN_VALUE) {
            // Copied into an effectively final local for the lambda; the shown text uses the
            // device's default time zone through Calendar.
            long latestTimeFinal = latestTime;

            activity.runOnUiThread(() -> {
               SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
               TextView txtLastBackupTime = view.findViewById(R.id.bak_txtLastBackupTime);
               Calendar calendar = Calendar.getInstance();
               calendar.setTimeInMillis(latestTimeFinal);
               txtLastBackupTime.setText(sdf.format(calendar.getTime()));
            });
         } else {
            activity.runOnUiThread(() -> {
               TextView txtLastBackupTime = view.findViewById(R.id.bak_txtLastBackupTime);
               txtLastBackupTime.setText("-");
            });
         }
      }

      Log.d("BackupPage", "onUpdatedBackupItems done");

      // Update the select all status after the row updates have been posted.
      this.updateSelectAllState();
   }

   /**
    * Shows the next scheduled backup time, read from the file nextBackupMs in the app's external
    * files directory, whose first line holds epoch milliseconds. A missing file shows "-", while
    * an empty file or a first line that is not a number leaves the label unchanged. The binding
    * callback submits it to the executor, so the label is set through a post.
    */
   final void loadNextBackupTime() {
      // Load the next backup time.
      MainActivity activity = (MainActivity) getActivity();
      View view = getView();
      try {
         File nextBackupTimeFile = new File(activity.getExternalFilesDir(null) + "/nextBackupMs");

         if (!nextBackupTimeFile.exists()) {
            // Just show it as unknown.
            activity.runOnUiThread(() -> {
               TextView txtNextBackupTime = view.findViewById(R.id.bak_txtNextBackupTime);
               txtNextBackupTime.setText("-");
            });

            return;
         }

         Scanner scanner = new Scanner(nextBackupTimeFile);

         if (scanner.hasNext()) {
            try {
               // nextLine takes the whole first line, so surrounding spaces make parseLong fail
               // and the value is ignored.
               long nextBackupMs = Long.parseLong(scanner.nextLine());
               Calendar calendar = Calendar.getInstance();
               calendar.setTimeInMillis(nextBackupMs);

               activity.runOnUiThread(() -> {
                  SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                  TextView txtNextBackupTime = view.findViewById(R.id.bak_txtNextBackupTime);
                  txtNextBackupTime.setText(sdf.format(calendar.getTime()));
               });
            } catch (NumberFormatException ignored) {
            }
         }

         scanner.close();
      } catch (FileNotFoundException e) {
         e.printStackTrace();
      }
   }

   /**
    * Checks the select-all box only when at least one row exists and every bound row is checked,
    * and shows delete-selected when any row is checked. Example: three rows with one checked give
    * an unchecked box and a visible button; no rows give an unchecked box and a hidden button.
    */
   private void updateSelectAllState() {
      synchronized (backupManager.itemsLock) {
         CheckBox checkBox = this.getView().findViewById(R.id.bak_chkSelectAll);
         boolean allSelected = this.rowHolders.size() > 0;
         boolean anySelected = false;

         for (int i = 0; i < rowHolders.size(); i++) {
            RowHolder rowHolder = rowHolders.getValues().valueAt(i);

            if (!rowHolder.isSelected())
               allSelected = false;
            else
               anySelected = true;
         }

         // Effectively final copies for the lambda.
         final boolean allSelectedFinal = allSelected;
         final boolean anySelectedFinal = anySelected;

         this.getActivity().runOnUiThread(() -> {
            // Detached while the state is set from code, or selectAllListener would copy it back
            // onto every row.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(allSelectedFinal);
            checkBox.setOnCheckedChangeListener(selectAllListener);

            this.getView().findViewById(R.id.bak_btnDelSelected)
                    .setVisibility(anySelectedFinal ? View.VISIBLE : View.GONE);
         });
      }
   }

   public BackupFragment(MainActivity activity) {
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Inflate the layout for this fragment
      return inflater.inflate(R.layout.layout_backup, container, false);
   }


   /**
    * Handles the result of the sign-in screen. StApp.StayupService, started before sign-in, is
    * stopped for any result; only request code 7, the code the sign-in link uses, is forwarded to
    * the manager.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      MainActivity activity = (MainActivity) getActivity();

      // Stop the Stayup Service (app)
      activity.stopService(new Intent(activity, StApp.StayupService.class));

      Log.d("BackupPage", "onActivityResult of BackupPage");

      if (requestCode == 7) {
         activityResultListener.call(data);
      }
   }

   /**
    * Copies a backup file into the public Downloads folder. On Android 10 and later a MediaStore
    * Downloads entry typed as zip is created and written through the resolver; older versions
    * write a file URI in the public Downloads directory. An IOException reports an error code.
    */
   public void copyBackupToDownloads(Context context, String inputPath) {

      File inputFile = new File(inputPath);
      ContentResolver resolver = context.getContentResolver();
      Uri targetUri;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

         // For Android 10+, Use MediaStore
         ContentValues meta = new ContentValues();
         meta.put(MediaStore.Downloads.DISPLAY_NAME, inputFile.getName());
         meta.put(MediaStore.Downloads.MIME_TYPE, "application/zip");
         meta.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
         // insert returns the new entry's content URI, which openOutputStream below writes to.
         targetUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, meta);

      } else {
         // For older Android, use legacy method
         String downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

         String fullTargetPath = downloadsPath + "/" + inputFile.getName();
         targetUri = Uri.parse("file://" + fullTargetPath);
      }

      try (OutputStream os = resolver.openOutputStream(targetUri);
           InputStream is = new FileInputStream(inputFile)) {

         // Copies in 4096-byte chunks until read returns -1 at end of file.
         byte[] buffer = new byte[4096];
         int read;
         while ((read = is.read(buffer)) > 0) {
            os.write(buffer, 0, read);
         }
      } catch (IOException e) {
         e.printStackTrace();
         // The user is told, and the empty or partial copy is removed from Downloads.
         errorListener.call(BackupManager.getErrorCode(e.getClass()));
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) resolver.delete(targetUri, null, null);
         else new File(targetUri.getPath()).delete();
      }
   }

   /**
    * Wires every control, then binds the backup service. The binding callback assigns the manager,
    * monitor and executor used by the handlers, registers the listeners, sets the initial UI state
    * and fills the interval spinner.
    */
   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      MainActivity activity = (MainActivity) getActivity();
      // Removed again in onDestroyView.
      activity.getIntentListeners().add(this.activityResultListener);

      // Disable view touch
      view.findViewById(R.id.bak_loadingCover).setOnClickListener(view1 -> {
      });

      // Setup sign in button.
      TextView txtSignIn = view.findViewById(R.id.bak_btnSignIn);
      TextView txtSignOut = view.findViewById(R.id.bak_btnSignOut);

      // Does nothing when already signed in; otherwise starts the stay-up service and launches the
      // sign-in intent with request code 7, which onActivityResult matches.
      txtSignIn.setOnClickListener(view1 -> {
         if (this.backupManager.getSignedInAccount() != null)
            return;

         Intent signInIntent = this.backupManager.getSignInClient().getSignInIntent();

         // Start the StayUp Service
         StApp.startStayup(activity);

         activity.suppressLock = true;
         startActivityForResult(signInIntent, 7);
      });

      // Setup the sign out button.
      txtSignOut.setOnClickListener(view1 -> {
         if (this.backupManager.getSignedInAccount() == null)
            return;

         this.backupManager.signOut();
      });

      // Setup the refresh button.
      view.findViewById(R.id.bak_btnRefresh).setOnClickListener(view1 -> {
         // Refreshes the local list, then the remote one, on the executor; errors are only logged.
         asyncRunner.submit(() -> {
            try {
               backupManager.refreshLocalFiles();
               backupManager.refreshRemoteFiles();
            } catch (IOException | NoSuchAlgorithmException e) {
               e.printStackTrace();
            }
         });
      });

      // Setup the refresh local button.
      view.findViewById(R.id.bak_btnRefreshLocal).setOnClickListener(view1 -> {
         // Refreshes local files only, followed by refreshBackupItems instead of a remote refresh.
         asyncRunner.submit(() -> {
            try {
               backupManager.refreshLocalFiles();
               backupManager.refreshBackupItems();
            } catch (IOException | NoSuchAlgorithmException e) {
               e.printStackTrace();
            }
         });
      });

      // Setup the create button.
      view.findViewById(R.id.bak_btnCreate).setOnClickListener(view1 -> {
         asyncRunner.submit(() -> backupManager.createDriveFile());
      });

      // Setup the upload button.
      view.findViewById(R.id.bak_btnUpload).setOnClickListener(view1 -> {
         // Uploads the database file simpanan.db from the activity's storage path on the executor.
         asyncRunner.submit(() -> backupManager.uploadNewFile(activity.getStoragePath() + "/simpanan.db"));
      });

      // Setup the back up now button.
      view.findViewById(R.id.bak_btnBackupNow).setOnClickListener(view1 -> {
         // Runs in order: the stores are closed, a backup is made, both lists are refreshed, and
         // local backups are synced to the remote. An exception at any step skips the rest and is
         // reported as an error code.
         asyncRunner.submit(() -> {
            // Save all changes before we do the backup.
            activity.getTransaksiModel().closeAll();
            activity.getTagModel().close();
            activity.getSavingsStore().closeAll();

            try {
               backupManager.backupFile(0, activity.getStoragePath());
               backupManager.refreshRemoteFiles();
               backupManager.refreshLocalFiles();
               backupManager.syncLocalBackupsToRemote();
            } catch (IOException | NoSuchAlgorithmException e) {
               e.printStackTrace();
               errorListener.call(BackupManager.getErrorCode(e.getClass()));
            }
         });
      });

      // Setup the sync button.
      view.findViewById(R.id.bak_btnSync).setOnClickListener(view1 -> {
         // Refreshes both sides, then syncs remote to local before local to remote; the first
         // exception stops the sequence and is reported as an error code.
         asyncRunner.submit(() -> {
            try {
               backupManager.refreshRemoteFiles();
               backupManager.refreshLocalFiles();
               backupManager.syncRemoteBackupsToLocal();
               backupManager.syncLocalBackupsToRemote();
            } catch (IOException | NoSuchAlgorithmException e) {
               e.printStackTrace();
               errorListener.call(BackupManager.getErrorCode(e.getClass()));
            }
         });
      });

      // Setup the backup schedule button.
      view.findViewById(R.id.bak_btnTestSchedule).setOnClickListener(view1 -> {
         BackupScheduler backupScheduler = new BackupScheduler(activity);
         backupScheduler.scheduleTest(1);
      });

      // Setup the cancel schedule button.
      view.findViewById(R.id.bak_btnCancelTestSchedule).setOnClickListener(view1 -> {
         BackupScheduler backupScheduler = new BackupScheduler(activity);
         backupScheduler.cancelTestSchedule(2, 1);
      });

      // Setup select all listener.
      CheckBox checkBox = view.findViewById(R.id.bak_chkSelectAll);
      // The same listener is detached and reattached by updateSelectAllState whenever the box is
      // set from code.
      checkBox.setOnCheckedChangeListener(this.selectAllListener);

      // Setup deleteSelected button.
      view.findViewById(R.id.bak_btnDelSelected).setOnClickListener(view1 -> this.deleteSelected());

      // Setup debug pane button.
      view.findViewById(R.id.bak_btnDebugPane).setOnClickListener(view2 -> {
         View debugPane = view.findViewById(R.id.bak_paneDebug);
         debugPane.setVisibility((debugPane.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE);
      });

      // Bind the backup service.
      activity.bindBackupService(backupService -> {
         // The click handlers above use backupManager and asyncRunner, which are assigned only
         // here.
         backupManager = backupService.getBackupManager();
         serviceMonitor = backupService.getTracker();
         serviceMonitor.addListener(serviceRunningListener);
         // Built with the service's monitor, the same one serviceRunningListener is added to.
         asyncRunner = new ObservableExecutorManager.TrackedExecutor(serviceMonitor, Executors.newFixedThreadPool(2));

         // Each listener set here is cleared again in onDestroyView.
         backupManager.setAccountListener(accountListener);
         backupManager.setLocalChangeListener(localChangeListener);
         backupManager.setRemoteChangeListener(remoteChangeListener);
         backupManager.setRefreshListener(updateListener);
         backupManager.setErrorListener(errorListener);

         // Trigger the event listeners to configure the UI.
         serviceRunningListener.call(serviceMonitor.isRunning());
         backupManager.onAccountChange();

         // Sorry, you CANNOT select 'Manual' from UI here.
         ArrayList<String> modeNames = ListUtils.toArrayList(BackupScheduler.modeNamesIndonesian);
         // Removed by value, so after the removed name spinner positions no longer equal the
         // scheduler's mode indices.
         modeNames.remove("manual");

         // Setup the backup submission selector.
         ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, modeNames);
         adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         Spinner spinner = view.findViewById(R.id.bak_spinnerInterval);
         spinner.setAdapter(adapter);

         // Get the current mode.
         BackupScheduler scheduler = new BackupScheduler(activity);
         scheduler.loadMode();
         // Maps the saved mode index to its name, then to that name's position in the trimmed
         // list.
         spinner.setSelection(modeNames.indexOf(BackupScheduler.modeNamesIndonesian.get(scheduler.getMode())));

         // Setup the mode changer event listener.
         spinner.setOnItemSelectedListener(new ModeSelectionListener(this, activity));

         // Show time for next backup.
         asyncRunner.submit(this::loadNextBackupTime);
      });
   }


   /**
    * Fills the existing row at index idx, which syncRows must have appended first, with the item's
    * name, date, size and local and remote icons, resets its checkbox and records its holder. The
    * icon rule matches serviceRunningListener: a missing side shows progress while work is running
    * and the unavailable mark otherwise.
    */
   public void syncRowsBind(LinearLayout listView, int idx, MainActivity activity, BackupItem backupItem, SimpleDateFormat sdf) {
      View rowView = listView.getChildAt(idx);
      // Registered so a tap can open the context menu; onCreateContextMenu then finds this row's
      // index among the list's children.
      this.registerForContextMenu(rowView);

      // Open the context menu when the row is clicked.
      rowView.setOnClickListener(view7 -> {
         activity.openContextMenu(rowView);
      });

      // Set name and date
      ((TextView) rowView.findViewById(R.id.bakrow_txtName)).setText(backupItem.description);
      ((TextView) rowView.findViewById(R.id.bakrow_txtDate)).setText(backupItem.date == null ? "-" : sdf.format(backupItem.date));

      // Set size, local state & remote state
      TextView txtSize = rowView.findViewById(R.id.bakrow_txtFileSize);
      String sizeText = "-";

      // Size comes from the local file when present, otherwise from the first remote file; with
      // neither it stays "-".
      if (backupItem.hasLocal) {
         long size = backupItem.localFile.length();
         sizeText = this.formatSize(size);
      } else if (backupItem.hasRemote) {
         long size = backupItem.remoteFileList.get(0).getSize();
         sizeText = this.formatSize(size);
      }

      txtSize.setText(sizeText);

      rowView.findViewById(R.id.bakrow_localAvl).setVisibility(backupItem.hasLocal ? View.VISIBLE : View.GONE);
      View localProgress = rowView.findViewById(R.id.bakrow_localProgress);
      View localUnavailable = rowView.findViewById(R.id.bakrow_localUnavl);
      if (serviceRunning) {
         localProgress.setVisibility(backupItem.hasLocal ? View.GONE : View.VISIBLE);
         localUnavailable.setVisibility(View.GONE);
      } else {
         localProgress.setVisibility(View.GONE);
         localUnavailable.setVisibility(backupItem.hasLocal ? View.GONE : View.VISIBLE);
      }

      rowView.findViewById(R.id.bakrow_remoteAvl).setVisibility(backupItem.hasRemote ? View.VISIBLE : View.GONE);
      View remoteProgress = rowView.findViewById(R.id.bakrow_remoteProgress);
      View remoteUnavailable = rowView.findViewById(R.id.bakrow_remoteUnavl);
      if (serviceRunning) {
         remoteProgress.setVisibility(backupItem.hasRemote ? View.GONE : View.VISIBLE);
         remoteUnavailable.setVisibility(View.GONE);
      } else {
         remoteProgress.setVisibility(View.GONE);
         remoteUnavailable.setVisibility(backupItem.hasRemote ? View.GONE : View.VISIBLE);
      }

      // Set delete button function.
      rowView.findViewById(R.id.bakrow_btnDelete).setOnClickListener(view -> this.deleteBackup(backupItem));

      // Reset the checkbox without triggering the row listener.
      CheckBox checkBox = rowView.findViewById(R.id.bakrow_checkbox);
      // Detached so clearing the box does not call updateSelectAllState once per row.
      checkBox.setOnCheckedChangeListener(null);
      checkBox.setChecked(false);
      checkBox.setOnCheckedChangeListener(this.rowCheckListener);

      RowHolder rowHolder = new RowHolder();
      rowHolder.backupItem = backupItem;
      rowHolder.rowView = rowView;
      rowHolder.checkBox = checkBox;
      // Holders are keyed by BackupItem so serviceRunningListener can find the row for each item.
      // Workers clear and read them under itemsLock.
      synchronized (backupManager.itemsLock) {
         this.rowHolders.put(backupItem, rowHolder);
      }
   }

   /**
    * Asks for confirmation, then deletes the single item on the executor and refreshes both file
    * lists; refresh errors are only logged.
    */
   public void deleteBackup(BackupItem backupItem) {
      View view = this.getView();
      MainActivity activity = (MainActivity) getActivity();
      ArrayList<BackupItem> backups = new ArrayList<>();
      backups.add(backupItem);

      // Show the delete dialog.
      DeleteConfirmFragment confirmFragment = new DeleteConfirmFragment(view, backups);
      confirmFragment.setResultCallback(o -> {
         this.asyncRunner.submit(() -> {
            backupManager.deleteBackupItem(backupItem);

            try {
               backupManager.refreshLocalFiles();
               backupManager.refreshRemoteFiles();
            } catch (IOException | NoSuchAlgorithmException e) {
               e.printStackTrace();
            }
         });
      });
      confirmFragment.show(activity.getSupportFragmentManager(), null);
   }

   /**
    * Handles the three row menu entries. The group id filters out entries from other menus, the
    * item id is the row index, and the title picks the action. Returns true only for an entry it
    * handled.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      if (menuItem.getGroupId() != BackupFragment.class.hashCode()) {
         // Just ignore if the group didn't match to the class.
         Log.d("BackupPage", "onContextItemSelected: groupId " + menuItem.getGroupId() + " " + BackupFragment.class.hashCode());
         return false;
      }

      // The row index equals the item's position in the manager's map because refreshBackupList
      // binds the rows in that order.
      int rowIdx = menuItem.getItemId();
      BackupItem backupItem = backupManager.getBackupItems().getValues().valueAt(rowIdx);

      // Titles must match the strings added in onCreateContextMenu exactly.
      if (menuItem.getTitle().equals("Simpan di \"Download\"")) {
         // Save in "Download"
         this.copyBackupToDownloads(getActivity(), backupManager.getBackupDirectory() + "/" + backupItem.name);
      } else if (menuItem.getTitle().equals("Restore")) {
         // Restore
         MainActivity activity = (MainActivity) getActivity();

         // Save all changes before we import any backup.
         activity.getTransaksiModel().closeAll();
         activity.getTagModel().close();
         activity.getSavingsStore().closeAll();

         ConfirmImportPage importPage = new ConfirmImportPage(getView());
         importPage.setResultCallback(o -> {
            activity.showProgressDialog();
            activity.setProgressMessage("Merestore...");

            // importBackup runs on its own thread rather than the executor; its result picks the
            // message of the dialog shown on the UI thread once the progress dialog is hidden.
            new Thread(() -> {
               boolean restored = activity.importBackup(backupManager.getBackupDirectory() + "/" + backupItem.name);

               activity.runOnUiThread(() -> {
                  activity.hideProgressDialog();
                  androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme));
                  builder.setTitle("Info");
                  builder.setMessage(restored ? "Restore berhasil" : "Restore gagal");
                  builder.show();
               });
            }).start();
         });
         importPage.show(activity.getSupportFragmentManager(), null);
      } else if (menuItem.getTitle().equals("Hapus")) {
         // Re-reads the item by index on the executor, then goes through deleteBackup so the same
         // confirm dialog is used.
         this.asyncRunner.submit(() -> {
            // Get the backup item from the store
            BackupItem tmpBackupItem = backupManager.getBackupItems().getValues().valueAt(rowIdx);
            this.deleteBackup(tmpBackupItem);
         });
      } else {
         return false;
      }

      return true;
   }

   /**
    * Adds the three row actions only for the row that was tapped. All of them share the class hash
    * as group id and the row's index as item id, which onContextItemSelected reads back.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      int groupId = BackupFragment.class.hashCode();
      LinearLayout listView = getView().findViewById(R.id.bak_listBackupItem);

      for (int i = 0; i < listView.getChildCount(); i++) {
         View rowView = listView.getChildAt(i);
         if (rowView != v)
            continue;

         menu.add(groupId, i, 0, "Simpan di \"Download\"");
         menu.add(groupId, i, 0, "Restore");
         menu.add(groupId, i, 0, "Hapus");
      }
   }

   /**
    * Undoes the registrations from onViewCreated so later service events no longer reach this
    * fragment. The null checks cover a view destroyed before the service had bound.
    */
   @Override
   public void onDestroyView() {
      super.onDestroyView();
      Log.d("BackupPage", "onDestroyView");
      MainActivity activity = (MainActivity) getActivity();
      activity.getIntentListeners().remove(this.activityResultListener);

      // Reset the listeners so the service instance won't trigger this Page.
      if (backupManager != null) {
         backupManager.setAccountListener(null);
         backupManager.setLocalChangeListener(null);
         backupManager.setRemoteChangeListener(null);
         backupManager.setRefreshListener(null);
         backupManager.setErrorListener(null);
      }

      if (serviceMonitor != null)
         this.serviceMonitor.removeListener(serviceRunningListener);

      BackupScheduler.Receiver.notifier = null;
   }

   @Override
   public void onPause() {
      super.onPause();
      Log.d("BackupPage", "onPause");
   }

   @Override
   public void onResume() {
      super.onResume();
      Log.d("BackupPage", "onResume");
   }

   /**
    * Confirmation dialog for deleting one or more backups. The result callback, if one is set,
    * runs only after the confirm checkbox is ticked and OK is pressed, and it receives null.
    */
   public static class DeleteConfirmFragment extends BaseDialog {
      ArrayList<BackupItem> backups;

      public DeleteConfirmFragment(View parentView, ArrayList<BackupItem> backups) {
         super(parentView);
         this.backups = backups;
      }

      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         // Inflate the layout for this fragment
         return inflater.inflate(R.layout.layout_confirm_delete_backup, container, false);
      }

      @Override
      public void onViewCreated(View view, Bundle savedInstanceState) {
         // With an empty backups list neither message branch below runs, so the layout's own text
         // remains.
         TextView txtInfo = view.findViewById(R.id.cdelbak_txtInfo);
         SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");

         // Phrase in a different way for one & more backups.
         if (this.backups.size() == 1) {
            BackupItem backupItem = this.backups.get(0);
            txtInfo.setText("Anda yakin ingin MENGHAPUS " + backupItem.description + " tanggal " + (backupItem.date == null ? "-" : sdf.format(backupItem.date)) + "? Backup ini akan hilang baik di local maupun online storage.");
         } else if (this.backups.size() > 1) {
            txtInfo.setText("Anda yakin ingin MENGHAPUS " + this.backups.size() + " backup? Backup-backup ini akan hilang baik di local maupun online storage.");
         }

         // Setup the 'Okay' button.
         view.findViewById(R.id.cdelbak_btnOk).setOnClickListener(view1 -> {
            // If not checked, show message.
            CheckBox checkBox = view.findViewById(R.id.cdelbak_cbConfirm);

            // With the box unticked the hint message is revealed and the dialog stays open.
            if (!checkBox.isChecked()) {
               TextView txtConfirm = view.findViewById(R.id.cdelbak_txtMsg);
               txtConfirm.setVisibility(View.VISIBLE);
            } else {
               // Dismissed before the callback runs, so the deletion starts after the dialog has
               // closed.
               this.dismiss();

               if (this.resultCallback != null)
                  this.resultCallback.call(null);// No result value is passed.
            }
         });

         // Setup cancel button.
         view.findViewById(R.id.cdelbak_btnBatal).setOnClickListener(view1 -> {
            this.dismiss();
         });
      }
   }
}
