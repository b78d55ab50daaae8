package com.solbenix.savingstrackermobile_v1;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsHomeAfterSplash() throws Exception {
        Activity activity = Ui.launch();
        assertTrue(Ui.shown(activity).contains("Tambah Simpanan"));
    }
}
