/*
 * Connects the app's import and export flow to the Storage Access Framework. openFilePicker and
 * shareFile launch system activities with request codes 5 and 6, and the caller hands the matching
 * activity results to handleImportResult and handleExportResult. Import copies the picked document
 * into one cache file. Export copies a prepared local file into the document the user created.
 * Each outcome goes to a success or a failure callback, and the failure value pairs an error code
 * with a message. shareFile also points ShareBroadcastReceiver's static listener at the caller, so
 * the caller learns which chooser target was picked.
 */
package com.solbenix.safshareutil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import androidx.core.content.FileProvider;

import com.solbenix.androidutil.Callback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SafShareHelper {

    /**
     * Copies the picked document into the external cache as zipped_import.zip, replacing any
     * earlier copy, and passes that file path to whenSucceed; a failed copy goes to whenFailed.
     * Result codes other than OK and CANCELED call neither callback.
     */
    public void handleImportResult(Activity activity, int resultCode, Intent data, Callback<String> whenSucceed, Callback<Pair<String, String>> whenFailed) {
        if (resultCode == Activity.RESULT_OK) {
            // A null Intent on OK reports NODATA instead of reaching getData().
            if (data == null) {
                whenFailed.call(new Pair<>("NODATA", "No data"));
                return;
            }

            // get uri of the selected file
            Uri uri = data.getData();
            if (uri != null) {
                // Both streams are opened in try-with-resources, so they are closed even when a
                // read or a write throws.
                try (InputStream input = activity.getContentResolver().openInputStream(uri);
                     FileOutputStream output = new FileOutputStream(activity.getExternalCacheDir() + "/zipped_import.zip")) {
                    byte[] buf = new byte[4096];
                    int len;

                    // read returns -1 only at end of stream, so the loop stops only there.
                    // Example: a 10000-byte document is copied as 4096, 4096 and 1808 bytes.
                    while ((len = input.read(buf, 0, 4096)) >= 0) {
                        output.write(buf, 0, len);
                    }
                    output.close();
                    input.close();

                    // The path is built from getExternalCacheDir() the same way as when the file
                    // was opened, so it names the file just written.
                    whenSucceed.call(activity.getExternalCacheDir() + "/zipped_import.zip");
                } catch (IOException e) {
                    e.printStackTrace();
                    // The second value of the pair is the exception message, which can be null.
                    whenFailed.call(new Pair<>("IOERROR", e.getMessage()));
                }
            } else {
                whenFailed.call(new Pair<>("NODATA", "No data"));
                return;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            whenFailed.call(new Pair<>("CANCELED", "Open file canceled"));
            return;
        }
    }

    /**
     * Writes exportFile into the document the user created; a failed write goes to whenFailed.
     * Result codes other than OK and CANCELED call neither callback.
     */
    public void handleExportResult(Activity activity, int resultCode, Intent data, File exportFile, String shareTarget, Callback whenSucceed, Callback<Pair<String, String>> whenFailed) {
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                // no data returned => treat as succeeded
                whenSucceed.call(null);
                return;
            }

            // get uri of the created document
            Uri uri = data.getData();
            Log.d("SAFShareUtil", "uri " + uri);

            // A target document and a file to copy are both required; if either is missing, NODATA
            // is reported.
            if (exportFile != null && uri != null) {
                try (OutputStream output = activity.getContentResolver().openOutputStream(uri);
                     FileInputStream input = new FileInputStream(exportFile)) {
                    byte[] buf = new byte[4096];
                    int len;

                    // Same copy loop as in the import. Example: a 5000-byte export file goes out
                    // as 4096 and 904 bytes.
                    while ((len = input.read(buf, 0, 4096)) >= 0) {
                        output.write(buf, 0, len);
                    }
                    output.close();
                    input.close();
                    // Success is reported only after the whole file is written and both streams
                    // are closed.
                    whenSucceed.call(null);
                } catch (IOException e) {
                    e.printStackTrace();
                    whenFailed.call(new Pair<>("IOERROR", e.getMessage()));
                }
            } else {
                whenFailed.call(new Pair<>("NODATA", "No data"));
                return;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // a non-empty component other than the document picker means the file was shared
            if (shareTarget.isEmpty() || shareTarget.equals("com.android.documentsui.picker.PickActivity")) {
                whenFailed.call(new Pair<>("CANCELED", "Open file canceled"));
                return;
            } else {
                whenSucceed.call(null);
                return;
            }
        }
    }

    /**
     * Opens one chooser that offers two things: sending the file to another app (ACTION_SEND with
     * a FileProvider content URI), and saving a copy through ACTION_CREATE_DOCUMENT, which is
     * listed as an alternate.
     */
    public void shareFile(Activity activity, File file, String mimeType, String fileProvider, ShareBroadcastReceiver.SelectionListener listener) {
        String filePath = file.getPath();
        // fileProvider must be the authority of a FileProvider whose configured paths cover file;
        // otherwise getUriForFile throws IllegalArgumentException.
        Uri fileUri = FileProvider.getUriForFile(activity, fileProvider, file);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        sendIntent.setType(mimeType);

        Intent saveAs = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        // The suggested title is the text after the last '/'. Example: "/cache/export.zip" gives
        // "export.zip". With no '/', lastIndexOf returns -1 and the whole path is used.
        saveAs.putExtra(Intent.EXTRA_TITLE, filePath.substring(filePath.lastIndexOf("/")+1));
        saveAs.setType(mimeType);

        // start broadcast receiver to intercept target chooser event
        ShareBroadcastReceiver.listener = listener;
        Intent receiverIntent = new Intent(activity, ShareBroadcastReceiver.class);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this receiver with request
        // code 0, so the chooser always gets a fresh sender. The listener set above is static, so
        // each share replaces the previous one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, receiverIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Passing the IntentSender makes the system broadcast the chosen component to
        // ShareBroadcastReceiver as EXTRA_CHOSEN_COMPONENT once the user picks a target.
        Intent chooserIntent = Intent.createChooser(sendIntent, null, pendingIntent.getIntentSender());
        Intent[] alternates = {saveAs};
        chooserIntent.putExtra(Intent.EXTRA_ALTERNATE_INTENTS, alternates);

        // onActivityResult matches request code 6 and passes the result to handleExportResult.
        activity.startActivityForResult(chooserIntent, 6);
    }

    /**
     * Request code 5 is what onActivityResult matches to hand the picked document to
     * handleImportResult.
     */
    public void openFilePicker(Activity activity, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType(mimeType);
        activity.startActivityForResult(intent, 5);
    }
}
