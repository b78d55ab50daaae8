/*
 * Moves the app's saved data from a folder in shared external storage into the app-specific
 * external files directory on devices below Android 11, and tracks progress with small flag files.
 * Each flag is a file in a status directory. Its first line is parsed as an integer, and any
 * nonzero value means the flag is set. Call migrate() first, because it assigns statDir, which
 * every flag helper uses. revertMigration() reads the same migrationDone flag and copies the data
 * back the other way.
 */
package com.solbenix.savingstrackermobile_v1.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.solbenix.androidutil.FileUtils;
import com.solbenix.savingstrackermobile_v1.StApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Scanner;

public class StorageMigrator {
    private Context context;
    private StApp app;
    /**
     * Status directory holding the flag files; it stays null until migrate() assigns it.
     */
    private File statDir;

    private File firstRunDoneFlag = null;
    private File migrationDoneFlag = null;
    private File startMigratingFlag = null;

    public StorageMigrator(Context context, StApp app) {
        this.context = context;
        this.app = app;
    }

    private File flagFile(String flagName) {
        File flag = new File(statDir, flagName);

        if(flag.exists()){
            try {
                flag.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return flag;
    }

    /**
     * Overwrites the whole file with the value plus a line separator. Closing the PrintWriter
     * flushes the text before the stream is closed.
     */
    private void writeFlag(File flag, String value) throws IOException {
        FileOutputStream fos = new FileOutputStream(flag);
        PrintWriter pw = new PrintWriter(fos);
        pw.println(value);
        pw.close();
        fos.close();
    }

    /**
     * Any parse failure counts as unset. For example, "1" gives true, while a missing or empty
     * file gives "", whose NumberFormatException is swallowed, so the result is false.
     */
    private boolean isFlagSet(File flag) {
        boolean flagVal = false;
        try {
            flagVal = Integer.parseInt(readFirstLine(flag)) != 0;
        } catch(Exception e) {}
        return flagVal;
    }

    /**
     * Returns the first non-blank line, or an empty string if the file is missing or unreadable.
     * The loop keeps reading while the lines come back empty.
     */
    private String readFirstLine(File toRead) {
        String res = "";
        if (!toRead.exists()) return res;
        try {
            FileInputStream fin = new FileInputStream(toRead);
            Scanner scanner = new Scanner(fin);

            while(scanner.hasNext() && res.equals("")) {
                res = scanner.nextLine();
            }
            fin.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return res;
    }

    public boolean migrate() {
        statDir = new File(context.getExternalFilesDir(null) + "/verCodeGte36Stat");
        if (!statDir.exists()) {
            if (!statDir.mkdirs()) {
                Log.e("VercodeGte36", "can't create cerCodeGte36State dir");
                return false;
            }
        }

        // Mark first run done
        firstRunDoneFlag = flagFile("firstRunDone");
        // A failed write is ignored, so the first-run flag may be absent while the method still
        // goes on.
        try {
            writeFlag(firstRunDoneFlag, "1");
        } catch(Exception e) {}

        // On Android 11 (R) and later, nothing is copied and the storage path is left unchanged,
        // yet the call still reports success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        }

        // Check if migration from shared storage to app-specific storage is done
        migrationDoneFlag = flagFile("migrationDone");
        // The copy runs only until it succeeds once. After that, migrationDone holds 1 and later
        // calls skip straight to setting the storage path.
        if (!isFlagSet(migrationDoneFlag)) {
            // startMigrating marks a copy in progress. It stays on disk if the copy fails, because
            // the method returns before deleting it.
            startMigratingFlag = flagFile("startMigrating");
            try {
                writeFlag(startMigratingFlag, "1");
            } catch(Exception e) {}

            boolean isCopied = false;
            File sourceDir;
            File destDir;
            // Copy data from the shared storage dir to the app-specific external files dir
            String destPath = context.getExternalFilesDir(null).getAbsolutePath();
            String sourcePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/Catatan_Tabungan";
            sourceDir = new File(sourcePath);
            destDir = new File(destPath);
            try {
                FileUtils.copy(sourceDir, destDir);
                isCopied = true;
            } catch(IOException e) {
                e.printStackTrace();
            }

            // On copy failure, migrationDone stays unset and the storage path is not switched, so
            // the next call tries again.
            if (!isCopied) {
                return false;
            }

            startMigratingFlag.delete();

            try {
                // If the done flag cannot be written, false is returned and the storage path keeps
                // its old value even though the data was copied.
                writeFlag(migrationDoneFlag, "1");
            } catch(Exception e) {
                return false;
            }
        }

        // Reached only when the data is in the app-specific directory, either copied just now or
        // on an earlier run.
        app.setStoragePath(context.getExternalFilesDir(null).getAbsolutePath());

        return true;
    }

    /**
     * Copies the app-specific directory back to the shared-storage folder, only below Android 11
     * and only if migrationDone is set. Copy errors are just printed, and the flag stays set.
     */
    public void revertMigration() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return;
        }

        migrationDoneFlag = flagFile("migrationDone");
        if (!isFlagSet(migrationDoneFlag)) {
            return;
        }

        String appDirPath = context.getExternalFilesDir(null).getAbsolutePath();
        String migratedPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Catatan_Tabungan";

        try {
            FileUtils.copy(new File(appDirPath), new File(migratedPath));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
