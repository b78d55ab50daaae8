/*
 * Keeps a local backup folder and the Drive app-data space in step for the signed-in Google
 * account, and presents the merged result as BackupItem entries keyed by file name. The
 * constructor picks up the last signed-in account and calls onAccountChange, which builds a Drive
 * client and queues a refresh of both file lists and a two-way sync on a single-thread executor.
 * Each refresh of the local or remote list rebuilds backupItems through refreshBackupItems and
 * then fires the matching listener. Three lock objects guard the remote list, the local list and
 * the item map. Failures become numeric codes through getErrorCode and reach errorListener.
 */
package com.solbenix.savingstrackermobile_v1.backup.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;

import app.zip.ZipUtil;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.solbenix.androidutil.Callback;
import com.solbenix.androidutil.ObservableExecutorManager;
import com.solbenix.androidutil.SortedList;
import com.solbenix.androidutil.SparseMap;
import com.solbenix.androidutil.ListUtils;
import com.solbenix.androidutil.StringUtils;
import com.solbenix.savingstrackermobile_v1.backup.BackupScheduler;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

public class BackupManager {
  public static String logTag = "BackupMgr";
  /**
   * Error codes handed to errorListener; getErrorCode matches these classes by simple name against
   * the thrown class and its superclasses.
   */
  public static final SparseArray<Class> exceptionCodes = new SparseArray<Class>() {{
    put(101, ApiException.class);
    put(102, GeneralSecurityException.class);
    put(103, IOException.class);
  }};

  private final Context context;

  private String backupDirectory;
  /**
   * Null when there is no Drive service or the last listing failed, which refreshBackupItems
   * treats as no remote files.
   */
  private List<File> remoteFiles;
  /**
   * Null when the backup directory cannot be listed, for example when it does not exist yet.
   */
  private java.io.File[] localFiles;
  /**
   * MD5 hex strings keyed by file name, written by backupFile and refreshLocalFiles; entries are
   * only added or overwritten here.
   */
  private SparseMap<String, String> checksums = new SparseMap<>();
  /**
   * Replaced with a new map on each refreshBackupItems, so holders of an older reference keep a
   * stale snapshot.
   */
  private SparseMap<String, BackupItem> backupItems = new SparseMap<>();
  public final Object remoteFilesLock = new Object(); //synchronize to maintain remoteFiles consistency
  public final Object localFilesLock = new Object(); //synchronize to maintain localFiles consistency
  public final Object itemsLock = new Object(); //synchronize to maintain backupItems consistency

  //maps an exception class (or one of its superclasses) to an error code
  public static int getErrorCode(Class cls) {
    // Codes are tried in key order and, for each, the whole superclass chain is walked, so the
    // first code whose class appears anywhere in the chain wins. A FileNotFoundException reaches
    // IOException and gives 103; a SecurityException never meets a listed name and falls through
    // to -1.
    for (int i = 0; i < exceptionCodes.size(); i++) {
      for (Class searchCls = cls; searchCls != null; searchCls = searchCls.getSuperclass()) {
        if (searchCls.getSimpleName().equals(
            exceptionCodes.valueAt(i).getSimpleName())) {

          return exceptionCodes.keyAt(i);
        }
      }
    }
    //not found
    return -1;
  }

  //define callbacks
  //start: callbacks
  //called when user sign in/out, allow for checking signedin account
  private Callback<GoogleSignInAccount> accountListener = null;

  /**
   * Called at the end of onAccountChange with the current account, which is null after sign-out.
   */
  public void setAccountListener(Callback<GoogleSignInAccount> listener) {
    accountListener = listener;
  }

  //called when local files changed
  private Callback localChangeListener = null;

  public void setLocalChangeListener(Callback callback) {
    this.localChangeListener = callback;
  }

  //called when remote files changed
  private Callback remoteChangeListener = null;

  public void setRemoteChangeListener(Callback callback) {
    this.remoteChangeListener = callback;
  }

  //called at the end of backup item refreshing
  private Callback refreshListener = null;

  public void setRefreshListener(Callback callback) {
    refreshListener = callback;
  }

  //called when error
  private Callback<Integer> errorListener = null;

  public void setErrorListener(Callback<Integer> callback) {
    this.errorListener = callback;
  }

  //end: callbacks

  private final ObservableExecutorManager.TrackedExecutor serialExecutor;
  private GoogleSignInClient signInClient = null;
  private Drive driveService = null;
  private GoogleSignInAccount signedInAccount = null;

  //start: methods after finish executing
  private void reportError(Exception err) {
    // An exception outside the mapped classes reaches the listener as -1.
    if (errorListener != null) {
      errorListener.call(getErrorCode(err.getClass()));
    }
  }

  /**
   * Meant to receive the result Intent of the sign-in activity started from signInClient.
   */
  public Callback<Intent> signInResultListener = (Intent data) -> handleSignInResult(data);

  private void handleSignInResult(Intent data) {
    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
    try {
      // getResult throws ApiException on a failed or cancelled sign-in; signedInAccount then keeps
      // its old value and onAccountChange is not called.
      signedInAccount = task.getResult(ApiException.class);
      onAccountChange();

    } catch (ApiException err) {
      reportError(err);
      err.printStackTrace();
    }
  }

  public void onAccountChange() {
    Log.d(logTag, "onAccountChange");

    // Without an account the Drive client is dropped, and refreshing both lists makes every item
    // lose its remote side.
    if (signedInAccount == null) {
      driveService = null;
      // Queued on the serial executor, so this refresh never overlaps other queued refresh or sync
      // work.
      serialExecutor.submit(() -> {
        try {
          refreshLocalFiles();
          refreshRemoteFiles();

        } catch (IOException | NoSuchAlgorithmException err) {
          reportError(err);
          err.printStackTrace();
        }
      });

    } else {
      try {
        // The client is built on the calling thread; if building it throws, no refresh or sync is
        // queued and only the error is reported.
        createDriveService();
        serialExecutor.submit(() -> {
          try {
            refreshLocalFiles();
            refreshRemoteFiles();
            // Downloads run before uploads, and both rely on the item map that the two refreshes
            // just rebuilt.
            syncRemoteBackupsToLocal();
            syncLocalBackupsToRemote();

          } catch (IOException | NoSuchAlgorithmException err) {
            reportError(err);
            err.printStackTrace();
          }
        });

      } catch (GeneralSecurityException | IOException err) {
        err.printStackTrace();
        reportError(err);
      }
    }

    //notify
    if (accountListener != null) {
      // Runs at once on the calling thread, usually before the queued refresh has finished.
      accountListener.call(signedInAccount);
    }
  }

  private void onUpdatedLocalFiles() {
    Log.d(logTag, "onUpdatedLocalFiles");

    //notify
    refreshBackupItems();
    if (localChangeListener != null) {
      localChangeListener.call(null);
    }
  }

  public void onUpdatedRemoteFiles() {
    Log.d(logTag, "onUpdatedRemoteFiles");

    //notify
    refreshBackupItems();
    if (remoteChangeListener != null) {
      remoteChangeListener.call(null);
    }
  }

  //end: methods after

  BackupManager(Context context, ObservableExecutorManager executor) {
    Log.d(logTag, "constructing backupmanager");
    // A single-thread executor keeps every queued refresh and sync strictly in submission order.
    this.serialExecutor = new ObservableExecutorManager.TrackedExecutor(executor, Executors.newSingleThreadExecutor());
    this.context = context;
    // The backup folder sits beside the app's external files directory: its parent path plus
    // "/backup".
    backupDirectory = context.getExternalFilesDir(null).getParent() + "/backup";

    //get drive resource
    GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
    builder.requestEmail();
    builder.requestId();
    // The app-data scope limits Drive access to the hidden "appDataFolder" space that listing and
    // upload use.
    builder.requestScopes(new Scope(DriveScopes.DRIVE_APPDATA));

    signInClient = GoogleSignIn.getClient(context, builder.build());
    signedInAccount = GoogleSignIn.getLastSignedInAccount(context);

    Log.d(logTag, "last signed in account " + (signedInAccount == null ? "null" : "available"));
    // accountListener is still null at this point, so the first account notification reaches no
    // listener; the queued refresh runs later and uses whichever listeners are set by then.
    onAccountChange();
  }

  //create service for calling drive api
  private void createDriveService()
      throws GeneralSecurityException, IOException {

    GoogleAccountCredential credential =
        GoogleAccountCredential.usingOAuth2(this.context,
            Collections.singleton(DriveScopes.DRIVE_APPDATA));

    // Requires signedInAccount to be non-null; both callers check this first.
    credential.setSelectedAccount(signedInAccount.getAccount());

    driveService = new Drive.Builder(
        com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
        new com.google.api.client.json.gson.GsonFactory(),
        credential)
        .setApplicationName("Catatan Tabungan")
        // The system property drive.rootUrl points the client at a Drive stand-in server.
        .setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL))
        .build();
  }

  public String computeMd5(java.io.File file) throws IOException, NoSuchAlgorithmException {
    // Reads the file in 1024-byte chunks until read returns 0 or -1, then hex-encodes the 16-byte
    // digest.
    final MessageDigest md = MessageDigest.getInstance("MD5");

    final FileInputStream fis = new FileInputStream(file);
    final byte[] buffer = new byte[1024];

    for (int n; (n = fis.read(buffer)) > 0; ) {
      md.update(buffer, 0, n);
    }

    final String checksum = StringUtils.toHex(md.digest());
    fis.close();

    return checksum;
  }

  //create a backup file using specified mode
  public void backupFile(int mode, String sourceDir) throws IOException, NoSuchAlgorithmException {
    // The archive is written to tmp.zip first because the final name needs the MD5 of the finished
    // archive.
    new java.io.File(backupDirectory).mkdirs();

    Date date = new Date();
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

    String modeName = BackupScheduler.modeNamesEnglish.get(mode);
    // An unknown mode yields an empty mode segment, so the name contains a double underscore.
    if (modeName == null) modeName = "";

    ZipUtil zipUtil = new ZipUtil();
    zipUtil.zip(sourceDir, backupDirectory + "/tmp.zip");
    java.io.File saved = new java.io.File(backupDirectory + "/tmp.zip");
    String md5 = computeMd5(saved);

    // Produces names such as Catatan_Tabungan_Backup_<mode>_20200507_235959_7c9c7db5.zip, where
    // the last segment is the first 8 hex digits of the MD5. BackupItem parses this same layout
    // back.
    String filename = "Catatan_Tabungan_Backup_" +
        modeName +
        "_" + dateFormat.format(date) +
        "_" + md5.substring(0, 8).toLowerCase() + // use checksum to disambiguate
        ".zip";

    saved.renameTo(new java.io.File(backupDirectory + "/" + filename));
    // Keyed by the final name, which is the key that refreshLocalFiles and refreshBackupItems use.
    checksums.put(filename, md5);
  }


  /**
   * One backup known by file name, with flags for a local copy and for one or more remote copies;
   * date and description stay null for names that do not follow the backup layout.
   */
  public static class BackupItem {
    public String name;
    public Date date;
    public String description;
    public boolean hasLocal;
    public boolean hasRemote;
    public java.io.File localFile = null;
    public ArrayList<File> remoteFileList = null;

    public BackupItem(String fileName, String checksum, boolean hasLocal, boolean hasRemote) {
      this.name = fileName;

      this.hasLocal = hasLocal;
      this.hasRemote = hasRemote;

      //example catatan_tabungan_backup_<mode>_20200507_235959_7c9c7db5.zip
      //split to catatan tabungan backup <mode> 20200507 235959 7c9c7db5
      String[] split = fileName.replaceFirst("\\.[^.]*$", "").split("_");
      // After the extension is stripped, the backup layout splits into exactly 7 parts (0-2
      // prefix, 3 mode, 4 date, 5 time, 6 checksum). A name such as "uploaded 4" gives a single
      // part and returns here.
      if (split.length < 7) return;

      // The mode is found by its English name, and the Indonesian name at the same index forms the
      // description.
      int modeCode = ListUtils.indexOfValue(BackupScheduler.modeNamesEnglish, split[3]);
      description = "Backup " + BackupScheduler.modeNamesIndonesian.get(modeCode);

      String datestring = split[4] + "_" + split[5];
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
      try {
        // On a parse failure date stays null, and the sort comparator places such items after
        // dated ones.
        date = dateFormat.parse(datestring);

      } catch (ParseException err) {
        err.printStackTrace();
      }
    }
  }

  public void refreshBackupItems() {
    Log.d(logTag, "refreshBackupItems");

    // Locks are taken in the order items, then local, then remote; keeping that order elsewhere
    // avoids lock-order deadlocks.
    synchronized (this.itemsLock) {
      //re create for ui change listener
      //keep backup items as old as possible for comparing names/checksum
      Log.d(logTag, "clear backup items");
      // Old items are reused by name, so an item object keeps its identity across refreshes; each
      // is removed from the old map when reused so it cannot be claimed twice.
      SparseMap<String, BackupItem> oldBackupItems = this.backupItems;
      this.backupItems = new SparseMap<>();

      SortedList<BackupItem> sortedItems = new SortedList<>();
      // Returns -1 when i1 has a date and i2 has none or an older one, otherwise 0, and never a
      // positive value; for dates 20200507 versus 20200506 it gives -1.
      sortedItems.setComparator((i1, i2) -> i1.date != null && (i2.date == null || i1.date.getTime() > i2.date.getTime()) ? -1 : 0);

      Log.d(logTag, "local files to backup items");
      //the latest files as given by local
      synchronized (this.localFilesLock) {
        if (localFiles != null) for (java.io.File f : localFiles) {
          // Read under localFilesLock, which refreshLocalFiles holds while it writes these
          // checksums.
          String checksum = checksums.get(f.getName()); //precalculated in refreshLocalFiles to avoid
          // doubling it

          BackupItem item = oldBackupItems.remove(f.getName());

          if (item == null) {
            item = new BackupItem(f.getName(), checksum, true, false);

          } else {
            //reset flags to respond to latest local files when no longer exists
            item.hasRemote = false;
            // Remote state is cleared here so the remote pass below re-adds only files still
            // present in the cloud; a copy deleted in the cloud leaves hasRemote false.
            item.remoteFileList = null;
            item.hasLocal = true;
          }

          //put local file
          item.localFile = f;

          this.backupItems.put(f.getName(), item);
          sortedItems.add(item);
        }
      }

      Log.d(logTag, "backupItems size now " + this.backupItems.size() + ". remote files to backup items");
      //the latest files as given by cloud service
      //update items so that if user deletes file in cloud, it knows (delete the old items
      // before add and update new ones too)
      synchronized (this.remoteFilesLock) {
        if (remoteFiles != null) for (File f : remoteFiles) {
          // A hit means a local file of the same name was placed in this rebuild, so the item
          // becomes both local and remote.
          BackupItem existing = this.backupItems.get(f.getName());

          if (existing == null) {
            //if already in oldLocal, use that
            BackupItem newItem = oldBackupItems.remove(f.getName());

            // An item reused from the old map has no local file this time, so its local fields are
            // cleared. Its earlier remoteFileList is kept and f is added only if not already
            // there.
            if (newItem != null) {
              newItem.hasLocal = false;
              newItem.localFile = null;
              newItem.hasRemote = true;

              if (newItem.remoteFileList == null) newItem.remoteFileList = new ArrayList<>();
              if (!newItem.remoteFileList.contains(f)) newItem.remoteFileList.add(f);

            } else {
              newItem = new BackupItem(f.getName(), f.getMd5Checksum(), false, true);

              if (newItem.remoteFileList == null) newItem.remoteFileList = new ArrayList<>();
              if (!newItem.remoteFileList.contains(f)) newItem.remoteFileList.add(f);
            }

            this.backupItems.put(f.getName(), newItem);
            sortedItems.add(newItem);

          } else {
            existing.hasRemote = true;

            if (existing.remoteFileList == null) existing.remoteFileList = new ArrayList<>();
            // Drive allows several files with one name, so duplicates gather into one item's
            // remoteFileList.
            if (!existing.remoteFileList.contains(f)) existing.remoteFileList.add(f);
          }
        }
      }

      // The map is rebuilt by inserting items in the order takeTop returns them from the sorted
      // list.
      ArrayList<BackupItem> itemsList = sortedItems.takeTop(sortedItems.items, Integer.MAX_VALUE);
      this.backupItems = new SparseMap<>();
      for (BackupItem item : itemsList) this.backupItems.put(item.name, item);
    }

    Log.d(logTag, "backupItems now " + this.backupItems.size() + ". refreshBackupItems done");

    // Called outside the locks, after the new map is complete.
    if (refreshListener != null) refreshListener.call(null);
  }

  public void refreshLocalFiles() throws IOException, NoSuchAlgorithmException {
    Log.d(logTag, "refresh local files");

    try {
      java.io.File dir = new java.io.File(backupDirectory);

      // Listing and checksum computation happen under one lock hold, so refreshBackupItems never
      // pairs a new file list with missing checksums.
      synchronized (this.localFilesLock) { //hands off localFiles and checksums
        localFiles = dir.listFiles();

        if (localFiles != null) {
          Log.d(logTag, "local files count: " + localFiles.length);

          for (int i = 0; i < localFiles.length; i++) {
            Log.d(logTag, "local " + localFiles[i].getName());
            // Every listed file is hashed again on each refresh, so the cost grows with the total
            // size of all backups.
            checksums.put(localFiles[i].getName(), computeMd5(localFiles[i]));
          }

        } else {
          Log.d(logTag, "localFiles is null");
        }
      }

    } catch (NoSuchAlgorithmException | IOException | SecurityException err) {
      // On failure the list is cleared and the items are rebuilt before rethrowing, so the UI
      // shows no local files and the caller still gets the error.
      localFiles = null;
      onUpdatedLocalFiles();

      throw err;
    }

    Log.d(logTag, "refreshLocalFiles done");
    onUpdatedLocalFiles();
  }

  public void refreshRemoteFiles() throws IOException {
    Log.d(logTag, "refresh remote files");
    Log.d(logTag, "driveService " + (driveService == null ? "null" : "available"));

    //retrieve remote files from webservice
    if (driveService == null) {
      synchronized (remoteFilesLock) {
        remoteFiles = null;
      }

      onUpdatedRemoteFiles();
      return;
    }

    try {
      Log.d(logTag, "fetching data");
      // Only id, name, size and md5Checksum are requested; the items use name and checksum, while
      // downloads and deletes use id.
      Drive.Files.List request = driveService.files().list()
          .setSpaces("appDataFolder")
          .setFields("nextPageToken, files(id, name, size, md5Checksum)");
      // Drive lists a page at a time; each page's nextPageToken asks for the next one.
      List<File> files = new ArrayList<>();
      do {
        FileList result = request.execute();
        Log.d(logTag, "got file list " + result);
        files.addAll(result.getFiles());
        request.setPageToken(result.getNextPageToken());
      } while (request.getPageToken() != null);

      // The new list is published only after every page has loaded, so a partial listing is never
      // seen.
      synchronized (this.remoteFilesLock) {
        this.remoteFiles = files;
        Log.d(logTag, "got remote files " + remoteFiles.size());
      }

    } catch (IOException err) {
      //set backup items empty
      remoteFiles = null;

      // A failed listing clears the remote list and rebuilds the items before rethrowing, as
      // refreshLocalFiles does.
      onUpdatedRemoteFiles();

      throw err;
    }

    Log.d(logTag, "refreshRemoteFiles done");
    onUpdatedRemoteFiles();
  }

  /**
   * Returns silently without a Drive client. A failed download is logged and not rethrown, so a
   * sync pass moves on to the next item.
   */
  public void downloadFile(String remoteFileId, String filename, String downloadDir)
      throws IOException {
    Log.d(logTag, "download file " + filename);

    if (driveService == null) {
      Log.d(logTag, "driveService is null");
      return;
    }

    new java.io.File(backupDirectory).mkdirs();
    // Opening the stream creates or truncates the target; mkdirs above creates backupDirectory,
    // which is the downloadDir that sync passes.
    FileOutputStream fos = new FileOutputStream(downloadDir + "/" + filename);

    try {
      driveService.files().get(remoteFileId).executeMediaAndDownloadTo(fos);

    } catch (IOException err) {
      Log.d(logTag, "download failed: " + err.getMessage());
      // A partial file would count as the local copy, so it is removed and the next pass retries.
      fos.close();
      new java.io.File(downloadDir + "/" + filename).delete();
    }

    Log.d(logTag, "closing file " + downloadDir + "/" + filename);
    fos.close();
  }

  /**
   * Every call creates a new Drive file, even when one of that name already exists, so a repeated
   * upload adds another copy under the same item.
   */
  public void uploadFile(String localPath, String filename, String mimeType) throws IOException {
    Log.d(logTag, "upload file " + localPath);

    if (driveService == null) {
      Log.d(logTag, "driveService is null");
      return;
    }

    File meta = new File();
    meta.setName(filename);
    meta.setParents(Collections.singletonList("appDataFolder"));

    java.io.File localFile = new java.io.File(localPath);

    FileContent mediaContent = new FileContent(mimeType, localFile);

    File uploadedFile = driveService.files().create(meta, mediaContent)
        .setFields("id")
        .execute();

    Log.d(logTag, "uploadedFile " + uploadedFile.getName() + " " + uploadedFile.getId());
  }

  /**
   * Deletes the local file, then every remote copy. It stops at the first failed remote delete and
   * does not refresh either list, so callers must do that to update the items.
   */
  public void deleteBackupItem(BackupItem item) {
    if (item.hasLocal) {
      item.localFile.delete();
    }

    if (!item.hasRemote || driveService == null) {
      return;
    }

    try {
      for (File file : item.remoteFileList) {
        driveService.files().delete(file.getId()).execute();
      }

    } catch (IOException e) {
      e.printStackTrace();
      reportError(e);
    }
  }

  public void uploadNewFile(String filePath) {
    // The name counts on from the current remote total: with 3 remote files this uploads "uploaded
    // 4". Such a name has no backup layout, so its item gets no date.
    int ord = remoteFiles == null ? 0 : remoteFiles.size();

    try {
      uploadFile(filePath, "uploaded " + (++ord), "application/octet-stream");

    } catch (IOException err) {
      reportError(err);
      err.printStackTrace();
    }
  }

  public void createDriveFile() {
    // Creates a metadata-only file named "created N" in the app-data space, then refreshes both
    // lists on the calling thread rather than the executor.
    if (driveService == null) return;

    int ord = remoteFiles == null ? 0 : remoteFiles.size();

    File fileMetadata = new File();
    fileMetadata.setName("created " + (++ord));
    fileMetadata.setParents(Collections.singletonList("appDataFolder"));

    try {
      File createdFile = driveService.files().create(fileMetadata)
          .setFields("id")
          .execute();

      Log.d(logTag, "createdFile " + createdFile.getName() + " " + createdFile.getId());

    } catch (IOException err) {
      reportError(err);
      err.printStackTrace();
    }

    try {
      refreshLocalFiles();
      refreshRemoteFiles();

    } catch (IOException | NoSuchAlgorithmException err) {
      reportError(err);
      err.printStackTrace();
    }
  }

  public void syncRemoteBackupsToLocal() throws IOException, NoSuchAlgorithmException {
    Log.d(logTag, "syncRemoteBackupsToLocal");

    if (driveService == null) {
      Log.d(logTag, "syncRemoteBackupsToLocal: driveService is null");
      return;
    }

    //add fail safe
    int i = 0;
    // At most 5 passes, so repeated download failures cannot loop forever.
    while (!allRemoteSynced() && i < 5) {
      ArrayList<BackupItem> itemsCopy = new ArrayList<>();
      // The items are copied under the lock so the network work below runs without holding it,
      // while refreshLocalFiles replaces the map between passes.
      synchronized (itemsLock) {
        for (int j = 0; j < backupItems.size(); j++) itemsCopy.add(backupItems.getValues()
            .valueAt(j));
      }

      //download all not downloaded
      for (BackupItem item : itemsCopy) {
        // Only the first remote copy is downloaded when a name has duplicates.
        if (item.hasRemote && !item.hasLocal) downloadFile(
            item.remoteFileList.get(0).getId(),
            item.name,
            backupDirectory);
      }

      // Rebuilds the items so allRemoteSynced sees the files downloaded in this pass.
      refreshLocalFiles();
      i++;
    }

    Log.d(logTag, "syncRemoteBackupsToLocal done");
  }

  public void syncLocalBackupsToRemote() throws IOException {
    Log.d(logTag, "syncLocalBackupsToRemote");

    if (driveService == null) {
      Log.d(logTag, "syncLocalBackupsToRemote driveService is null");
      return;
    }

    //add fail safe
    int i = 0;
    // Also bounded to 5 passes. An upload failure propagates out of uploadFile and ends the loop
    // at once, unlike a failed download.
    while (!allLocalSynced() && i < 5) {
      ArrayList<BackupItem> itemsCopy = new ArrayList<>();
      synchronized (itemsLock) {
        for (int j = 0; j < backupItems.size(); j++) itemsCopy.add(backupItems.getValues()
            .valueAt(j));
      }

      //upload all not uploaded
      for (BackupItem item : itemsCopy) {
        // The local path is rebuilt from backupDirectory and the item name, which matches where
        // refreshLocalFiles lists files.
        if (item.hasLocal && !item.hasRemote) uploadFile(
            backupDirectory + "/" + item.name,
            item.name,
            "application/zip");
      }

      // Rebuilds the items so allLocalSynced sees the files uploaded in this pass.
      refreshRemoteFiles();
      i++;
    }

    Log.d(logTag, "syncLocalBackupsToRemote done");
  }

  //true when every local backup item also exists in remote
  public boolean allLocalSynced() {
    Log.d(logTag, "check all local synced");

    // Returns true for an empty item map.
    synchronized (itemsLock) {
      for (int i = 0; i < backupItems.size(); i++) {
        BackupItem item = backupItems.getValues().valueAt(i);

        if (item.hasLocal && !item.hasRemote) {
          //no
          Log.d(logTag, item.name + " doesn't exists in remote");
          return false;
        }
      }

      return true;
    }
  }

  //true when every remote backup item also exists in local
  public boolean allRemoteSynced() {
    Log.d(logTag, "check all remote synced");

    // Returns true for an empty item map.
    synchronized (itemsLock) {
      for (int i = 0; i < backupItems.size(); i++) {
        BackupItem item = backupItems.getValues().valueAt(i);

        if (item.hasRemote && !item.hasLocal) {
          //no
          Log.d(logTag, item.name + " doesn't exists in local");
          return false;
        }
      }

      return true;
    }
  }

  public void signOut() {
    // The sign-out Task is not awaited; local state is cleared at once, and onAccountChange drops
    // the Drive client and queues a refresh.
    signInClient.signOut();
    signedInAccount = null;

    onAccountChange();
  }

  public String getBackupDirectory() {
    return backupDirectory;
  }

  public GoogleSignInAccount getSignedInAccount() {
    return signedInAccount;
  }

  public GoogleSignInClient getSignInClient() {
    return signInClient;
  }

  /**
   * The map is replaced and filled inside refreshBackupItems, so callers should read it under
   * itemsLock to avoid a half-filled map.
   */
  public SparseMap<String, BackupItem> getBackupItems() {
    return backupItems;
  }
}
