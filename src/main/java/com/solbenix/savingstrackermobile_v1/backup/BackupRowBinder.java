package com.solbenix.savingstrackermobile_v1.backup;

import android.widget.LinearLayout;

import com.solbenix.savingstrackermobile_v1.MainActivity;
import com.solbenix.savingstrackermobile_v1.backup.service.BackupManager;

import java.text.SimpleDateFormat;

/**
 * binds one backup row through the owning <code>BackupFragment</code>.
 */
public final class BackupRowBinder implements Runnable {
    private final BackupFragment owner;
    private final LinearLayout container;
    private final int index;
    private final MainActivity activity;
    private final BackupManager.BackupItem backupItem;
    private final SimpleDateFormat simpleDateFormat;

    /**
     * @param owner the backup fragment
     * @param container the container
     * @param index the index of the row
     * @param activity the activity
     * @param backupItem the backup item
     * @param simpleDateFormat the format for the date
     */
    public BackupRowBinder(
        final BackupFragment owner,
        final LinearLayout container,
        final int index,
        final MainActivity activity,
        final BackupManager.BackupItem backupItem,
        final SimpleDateFormat simpleDateFormat) {
        this.owner = owner;
        this.container = container;
        this.index = index;
        this.activity = activity;
        this.backupItem = backupItem;
        this.simpleDateFormat = simpleDateFormat;
    }

    /**
     * Runnable so row binding can be queued; every argument is captured at construction, so the
     * row is bound with those values and not with values current when it runs.
     */
    @Override
    public final void run() {
        this.owner.syncRowsBind(container, index,
            activity, backupItem, simpleDateFormat);
    }
}
