/*
 * Receives the broadcast that the share chooser sends after the user picks a target, and forwards
 * the chosen ComponentName to one static listener, which shareFile sets before each share.
 */
package com.solbenix.safshareutil;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ShareBroadcastReceiver extends BroadcastReceiver {
    /**
     * Static so the receiver instance the system creates can reach it; only one listener is held
     * at a time.
     */
    public static SelectionListener listener = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName app = (ComponentName) intent.getExtras().get(Intent.EXTRA_CHOSEN_COMPONENT);
        Log.d("ShareBroadcastReceiver", "Received intent after selection: " + app);

        if (listener != null) {
            listener.onComponentSelected(app);
        }
    }

    public interface SelectionListener {
        void onComponentSelected(ComponentName component);
    }
}
