/*
 * Splash fragment that inflates its layout and shows the installed app's version name. The name is
 * looked up from the package manager through the host activity, so the fragment must be attached
 * to an activity when its view is created.
 */
package com.solbenix.savingstrackermobile_v1;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class SplashPage extends Fragment {
    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash,null);
    }
    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        try {
            Activity a = getActivity();
            PackageInfo pInfo = a.getPackageManager().getPackageInfo(a.getPackageName(),0);
            TextView txtVer = view.findViewById(R.id.spl_txtVer);
            txtVer.setText("versi "+pInfo.versionName);
        }
        catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
