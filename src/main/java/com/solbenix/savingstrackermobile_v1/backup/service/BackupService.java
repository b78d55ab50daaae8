package com.solbenix.savingstrackermobile_v1.backup.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.solbenix.androidutil.ObservableExecutorManager;

/**
 * Started and bound service that hands out the backup manager to its clients.
 */
public class BackupService extends Service {

    /**
     * hands out this service instance directly, which works only for clients in the same process.
     */
    private final Binder binder = new LocalBinder();
    private final ObservableExecutorManager tracker = new ObservableExecutorManager();

    private BackupManager backupManager = null;

    public BackupService() {

    }

    /**
     * @return the backup manager, created on first use.
     */
    public BackupManager getBackupManager() {

        // one manager per service instance, built on first call and sharing this service's
        // tracker.
        if (backupManager == null) {
            backupManager = new BackupManager(this, tracker);
        }

        return backupManager;
    }

    public ObservableExecutorManager getTracker() {
        return tracker;
    }


    public class LocalBinder extends Binder {
        public BackupService getService() {
            // Return this instance so clients can call public methods
            return BackupService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // after the process is killed the service is not recreated on its own; each alarm starts
        // it again.
        return START_NOT_STICKY;
    }

}
