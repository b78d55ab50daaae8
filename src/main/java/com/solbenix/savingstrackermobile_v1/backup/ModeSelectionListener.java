/*
 * Turns a selection in the backup mode list into a saved schedule. The item's text is mapped back
 * to a mode key through the Indonesian names, and BackupScheduler.setMode stores it and replaces
 * the alarm. The fragment then reloads its next backup time on its async runner.
 */
package com.solbenix.savingstrackermobile_v1.backup;

import android.view.View;
import android.widget.AdapterView;

import com.solbenix.androidutil.ListUtils;
import com.solbenix.savingstrackermobile_v1.MainActivity;

/** saves the selected backup mode and refreshes the next backup time on the fragment */
class ModeSelectionListener implements AdapterView.OnItemSelectedListener {

    final BackupFragment fragment;
    final MainActivity activity;

    ModeSelectionListener(
        final BackupFragment fragment,
        final MainActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent,
                               View view, int position, long id) {
        BackupScheduler scheduler = new BackupScheduler(activity);

        // The item text must be one of modeNamesIndonesian's values; for example, "bulanan" gives
        // 3.
        int mode = ListUtils.keyOfValue(BackupScheduler.modeNamesIndonesian,
            (String) parent.getItemAtPosition(position));

        scheduler.setMode(mode);

        // This is queued only after setMode returns, so rescheduling has finished before
        // loadNextBackupTime runs.
        this.fragment.asyncRunner.submit(() -> {
            this.fragment.loadNextBackupTime();
        });
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
