/*
 * Static helpers that work through the application context: one launches the GQT package's
 * launcher activity, and one reports whether an active network is available.
 */
package com.ralrebex.system;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.ralrebex.application.CoreApplication;

public class SystemService {
    private static final String GQT_PACKAGE = "com.ralrebex.sipua";

    public static void startGQT() {
        try {
            Intent intent = CoreApplication.getDefault().getPackageManager()
                    .getLaunchIntentForPackage(GQT_PACKAGE);
            // getLaunchIntentForPackage returns null when the package has no launcher entry. That
            // case and any other exception are logged and swallowed, so callers cannot tell
            // whether the launch happened.
            CoreApplication.getDefault().startActivity(intent);
        } catch (Exception e) {
            Log.e("SystemService", "SystemService#startGQT Exception");
            e.printStackTrace();
        }
    }

    public static boolean isNetWorkAvialble() {
        ConnectivityManager connectMgr = (ConnectivityManager) CoreApplication.getDefault()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectMgr.getActiveNetworkInfo();
        // The result is true only when an active network exists and reports itself available.
        if (activeNetInfo != null && activeNetInfo.isAvailable()) {
            int type = activeNetInfo.getType();
            // The mobile-type branch does not change the result; mobile and other types both
            // return true.
            if (type == ConnectivityManager.TYPE_MOBILE) {
                activeNetInfo.isRoaming();
            }
            return true;
        }
        return false;
    }
}
