/*
 * Walks through a fresh install's first screens without asserting anything. It builds
 * MainActivity, then for up to six steps follows the activity a finished screen started, prints
 * that screen's visible texts and saves a PNG screenshot. After each step it taps btnIntroNext,
 * and it stops at the first screen without that button. Native graphics mode lets root.draw paint
 * the views into the bitmap.
 */
package com.galnovel.pagewerkz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnovel.pagewerkz.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): runs the launcher activity as a new install does, with the server
 * stand-in, prints the texts of the visible views of each screen and writes screenshots to
 * target/screenshots. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestServer.start();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity screen = main;
        for (int step = 1; step <= 6; step++) {
            Intent next = shadowOf(screen).getNextStartedActivity();
            // The loop moves on only when the current screen has finished and started another.
            // Otherwise the same screen is shown again after the tap.
            if (next != null && screen.isFinishing()) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            show(screen, step);
            View button = screen.findViewById(R.id.btnIntroNext);
            if (button == null) {
                // The first screen without an intro-next button ends the walk before all six steps
                // are used.
                break;
            }
            button.performClick();
        }
    }

    static void show(Activity activity, int step) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        // The bitmap matches the decor view's laid-out size. createBitmap throws if either size is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        // File names begin with the step, for example "1-MainActivity.png", so the screenshots
        // sort in visiting order.
        File png = new File(dir, step + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + png.getPath());
    }

    static void printTexts(View view) {
        // isShown is false for a view whose parent is hidden, so whole hidden subtrees are
        // skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
