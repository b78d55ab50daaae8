package com.solbenix.savingstrackermobile_v1;

import android.app.Application;

/**
 * The app's Application. startTime is a time mark for log lines: pages log
 * System.currentTimeMillis() - startTime and move the mark on with markTime().
 */
public class MainApplication extends Application {
    public long startTime = System.currentTimeMillis();

    public void markTime() {
        startTime = System.currentTimeMillis();
    }
}
