/*
 * Walks the launch chain under Robolectric with native graphics, so drawing the window gives real
 * pixels. Each pass turns the intent's component into an Activity class, sets it up with that
 * intent, drains the main looper and takes the next start the application recorded. The activity
 * kept as top then feeds the recursive text dump and the bitmap.
 */
package com.selririx.cxn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would: the application class, then the activity that the manifest
 * marks MAIN/LAUNCHER, following each activity it starts. Prints the activity on top and the
 * texts of its visible views, and writes a PNG of its window to target/start.png. An example run
 * by the README's start command (mvn test -Dtest=StartApp), not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolved from the manifest's launcher entry; a null means the loop never runs.
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity top = null;
        while (next != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity started = Robolectric.buildActivity(type, next).setup().get();
            // Runs work posted during setup, so an activity that forwards has finished and queued
            // its next start before the checks below.
            shadowOf(Looper.getMainLooper()).idle();
            // Finishing activities are never kept, so top ends as the last started one still
            // alive.
            if (!started.isFinishing()) {
                top = started;
            }
            next = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("Activity on top: " + top.getClass().getName());
        View window = top.getWindow().getDecorView();
        printTexts(window);
        // Sized to the decor view as setup() laid it out; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to " + png.getAbsolutePath());
    }

    /**
     * A view that is not VISIBLE returns before its children are visited, so an invisible or gone
     * container hides its whole subtree; empty texts print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
