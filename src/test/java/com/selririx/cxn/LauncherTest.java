/*
 * Follows the app's launch intent through IntermediateActivity to the screen it opens, presses
 * back there, then restarts IntermediateActivity with the intent that back produced and expects it
 * to finish at once. The site state set up by SiteFixture chooses the branch: after reset no site
 * exists, and install switches the target from NoSiteActivity to PINScreenActivity. Each test
 * shares one helper that asserts every hop.
 */
package com.selririx.cxn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.selririx.cxn.sync.SyncModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher: IntermediateActivity opens NoSite or the PIN screen; back on either closes the app
 * through IntermediateActivity with shut_down.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private Application app;

    @Before
    public void setUp() {
        // Clears site state left by earlier tests, so a test that installs nothing sees no site.
        SiteFixture.reset();
        app = RuntimeEnvironment.getApplication();
        // Binding SyncModule hands back the binder of a really created service, so screens that
        // bind it get a connected service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncModule.class),
                Robolectric.buildService(SyncModule.class).create().get().onBind(null));
    }

    /** Starts the launcher, follows it to the screen it opens, presses back there. */
    private Activity launchAndPressBack(Class<? extends Activity> expected) {
        // The package's launch intent is used, so the test follows the launcher entry the app
        // declares rather than naming an activity itself.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(IntermediateActivity.class, launch).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(expected, next).setup().get();
        // Runs work that setup posted to the main looper before back is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(IntermediateActivity.class.getName(), back.getComponent().getClassName());
        // The test passes only if the intent that back sends carries FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        Activity closing = Robolectric.buildActivity(IntermediateActivity.class, back).setup().get();
        // Started again with that intent, IntermediateActivity must already be finishing after
        // setup, which is how the app closes.
        assertTrue(closing.isFinishing());
        return screen;
    }

    @Test
    public void withoutSiteLauncherOpensNoSiteAndBackShutsDown() {
        launchAndPressBack(NoSiteActivity.class);
    }

    @Test
    public void withSiteLauncherOpensPinScreenAndBackShutsDown() throws Exception {
        SiteFixture.install(app);
        launchAndPressBack(PINScreenActivity.class);
    }
}
