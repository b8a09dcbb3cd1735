/*
 * Builds strings that describe the device and the app. Each method reads through PageWerkzApp's
 * application context, so the Application must already be created.
 */
package com.galnovel.library;

import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

public class DeviceInfo {

    public static String getAppVersion() {
        try {
            return PageWerkzApp.getAppContext().getPackageManager()
                    .getPackageInfo(PageWerkzApp.getAppContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The version is "" when the package lookup fails.
            return "";
        }
    }

    public static String getAndroidID() {
        return Settings.Secure.getString(PageWerkzApp.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getUserAgent() {
        // The result has the form PageWerkz/<version> (Android <release>; <model>). The version
        // comes from the package, not from the AppVersion preference.
        return "PageWerkz/" + getAppVersion() + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
