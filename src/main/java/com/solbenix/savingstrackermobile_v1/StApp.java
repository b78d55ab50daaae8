/*
 * Sets up the app's shared state: chooses where data lives, checks storage permissions, runs the
 * storage migration and, once that succeeds, creates the stores and an Indonesian number format
 * with exactly two decimals. The constructor returns early, leaving ready false and the stores
 * null, when permissions are missing below Android 11 or the migration fails. Callers should check
 * isPermissionMissing and isReady before using the getters. Static helpers start and stop a
 * foreground keep-alive service, and a receiver posts a reminder notification.
 */
package com.solbenix.savingstrackermobile_v1;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.solbenix.savingstrackermobile_v1.account.SavingsRepository;
import com.solbenix.savingstrackermobile_v1.storage.StorageMigrator;
import com.solbenix.savingstrackermobile_v1.transaksi.TransaksiModel;

import common.notification.helper.NotificationHelper;

import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;

public class StApp {
 public static String TAG = "StApp";
 private StorageMigrator storageMigrator = null;
 private NumberFormat numberFormat;
 private Locale locale;
 private boolean permissionMissing = false;
 private Context context;
 /**
  * True only after the migration succeeded; reload does nothing while it is false.
  */
 private boolean ready = false;
 private SettingsRepository settingsRepository;
 private SavingsRepository simpananRepository;
 private TransaksiModel transaksiModel;
 private TagModel tagModel;
 private String storagePath;
 private int writePermission;
 private int readPermission;

 public StApp(Context context) {
  this.context = context;
  initStorage();
  // From Android 11 the permission result is not checked, since initStorage then always uses
  // app-specific storage.
  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
   if (writePermission != PackageManager.PERMISSION_GRANTED || readPermission != PackageManager.PERMISSION_GRANTED) {
    permissionMissing = true;
   }
  }
  if (permissionMissing) return;

  // The version code is only logged; a failed lookup leaves 0.
  int versionCode = 0, expectedVersionCode = 37;
  try {
   versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
  }
  catch (Exception ex) { }
  Log.d(TAG, "versionCode " + expectedVersionCode + " versionName 1.4.7 actualVersionCode " + versionCode);
  storageMigrator = new StorageMigrator(context, this);
  // The migrator gets this instance before any store exists. On failure, ready stays false and the
  // stores stay null.
  if (!storageMigrator.migrate()) {
   // failed
   return;
  }

  ready = true;

  simpananRepository = new SavingsRepository(context, storagePath);
  transaksiModel = new TransaksiModel(context, storagePath);
  tagModel = new TagModel(context, storagePath);
  settingsRepository = new SettingsRepository(context, storagePath);

  locale = new Locale("id", "ID");
  numberFormat = NumberFormat.getInstance(locale);
  // With the id-ID locale, 1234.5 formats as 1.234,50.
  numberFormat.setMinimumFractionDigits(2);
  numberFormat.setMaximumFractionDigits(2);
 }

 public static void startStayup(Activity activity) {
  Intent i = new Intent(activity, StayupService.class);

  // From Android 8, startForegroundService is used, and StayupService calls startForeground in
  // onStartCommand as that call requires.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
   activity.startForegroundService(i);
  }
  else {
   activity.startService(i);
  }
 }

 public static void stopStayup(Activity activity) {
  Intent i = new Intent(activity, StayupService.class);
  activity.stopService(i);
 }

 /**
  * Picks storagePath and records both permission results. On Android 11 and later, it uses the
  * external files dir, or the internal files dir when that is unavailable. Below 11, it uses
  * Catatan_Tabungan on shared storage, unless permissions are missing and the context is not an
  * Activity, in which case it falls back to the private directory.
  */
 protected void initStorage() {
  // Uses the internal files dir when the external files dir is unavailable or does not exist.
  File externalFilesDir = context.getExternalFilesDir(null);
  String storagePathPrivate = externalFilesDir != null && externalFilesDir.exists() ?
          externalFilesDir.getAbsolutePath() : context.getFilesDir().getAbsolutePath();
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
   storagePath = storagePathPrivate;
  }
  else {
   storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Catatan_Tabungan";
  }
  writePermission = ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE);
  readPermission = ContextCompat.checkSelfPermission(context, READ_EXTERNAL_STORAGE);
  Log.d(TAG, "writeReadPerm " + writePermission + " " +
          readPermission + " " + PackageManager.PERMISSION_GRANTED);
  if (writePermission != PackageManager.PERMISSION_GRANTED ||
          readPermission != PackageManager.PERMISSION_GRANTED) {

   if (context instanceof  Activity) {
    Activity activity = (Activity) context;
    boolean showWriteRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, WRITE_EXTERNAL_STORAGE);
    boolean showReadRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, READ_EXTERNAL_STORAGE);
    Log.d(TAG, "shouldShowRequestPermissionRationale " + showWriteRationale + " " + showReadRationale);
    // The request is answered asynchronously with request code 1. The denied results are already
    // stored, so below Android 11 the constructor still treats permissions as missing for this
    // run.
    ActivityCompat.requestPermissions(activity, new String[] {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, 1);
   }
   else {
    // Not an Activity, so permissions can't be requested; use the app-private directory.
    storagePath = storagePathPrivate;
   }
  }
 }

 public void setStoragePath(String s) {
  storagePath = s;

 }

 public String getStoragePath() {
  return storagePath;
 }

 public NumberFormat getNumberFormat() {
  return numberFormat;
 }
 public SettingsRepository getSettingsRepository() { return settingsRepository; }
 public SavingsRepository getSimpananRepository() { return simpananRepository; }
 public TagModel getTagModel() { return tagModel; }
 public TransaksiModel getTransaksiModel() { return transaksiModel; }
 public boolean isPermissionMissing() { return permissionMissing; }
 public boolean isReady() { return ready; }

 /**
  * Closes every store, then asks the migrator to revert its migration. It is skipped when setup
  * never completed, because the stores are then null.
  */
 public void reload() {
  if (permissionMissing || !ready) return;
  transaksiModel.closeAll();
  simpananRepository.closeAll();
  tagModel.close();
  settingsRepository.close();
  if (storageMigrator != null) storageMigrator.revertMigration();
 }

 public static class ReminderReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
   NotificationHelper notificationHelper = new NotificationHelper(context);
   // Uses notification id 2, while the service's ongoing notification uses id 1, so the reminder
   // does not replace it.
   notificationHelper.show(2, "1", "channel 1",
           "channel 1", "Jangan lupa update saldo",
           "Buka app Catatan Tabungan dan update saldo tabunganmu");
  }
 }

 public static class StayupService extends Service {

  @Override
  public IBinder onBind(Intent intent) {
   return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
   NotificationHelper notificationHelper = new NotificationHelper(this);
   NotificationCompat.Builder builder = notificationHelper.createBuilder(1, "1", "channel 1",
           "channel 1", "Catatan Tabungan", "Sedang berjalan...");
   builder.setOngoing(true);
   // The ongoing notification with id 1 keeps the service in the foreground.
   startForeground(1, builder.build());
   // START_STICKY asks the system to recreate the service after it is killed.
   return START_STICKY;
  }
 }
}
