/*
 * Locks an activity to the side the screen is currently shown on, then releases the lock, for the
 * duration of a download.
 */
package com.galnovel.pagewerkz.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;

import com.galnovel.library.PageWerkzApp;

/**
 * Holds the screen in its current orientation while a download runs.
 */
public class OrientationUtils {

    public static void lockOrientation(Activity activity) {
        // Rotation is measured from the device's natural orientation, so it is combined with the
        // current configuration to pick the normal or reversed side.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape, rotations 0 and 90 keep the normal landscape and 180 and 270 give the
            // reversed one, so a device held the other way is not flipped.
            activity.setRequestedOrientation(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else {
            // In portrait, rotations 0 and 270 map to normal portrait and the others to reversed
            // portrait.
            activity.setRequestedOrientation(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270
                    ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        }
    }

    /**
     * Back to unspecified; phones stay in portrait as everywhere else in the app.
     */
    public static void unlockOrientation(Activity activity) {
        // Tablets may rotate freely again; any other device goes back to portrait.
        activity.setRequestedOrientation(PageWerkzApp.isTablet()
                ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
