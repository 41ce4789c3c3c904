/*
 * Checks the launcher splash activity under Robolectric: that it resolves as the launcher, shows
 * the splash background colour, and starts the Scanner action after about four seconds or as soon
 * as a touch-down arrives. The splash waits on a thread whose class is nested in SplashScreen.
 * Tests find that thread and sleep or join it in real time, so each test takes real seconds to
 * run.
 */
package com.solvebex.rxrefills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    /**
     * Finds the waiting thread because its class is declared inside SplashScreen; returns null
     * when no such thread is alive.
     */
    private static Thread splashThread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getEnclosingClass() == SplashScreen.class) {
                return t;
            }
        }
        return null;
    }

    private static void assertScannerStarted(SplashScreen splash) {
        assertTrue(splash.isFinishing());
        // Resolving the started intent through the package manager shows that its action maps to
        // the Scanner activity.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals("com.solvebex.rxrefills.Scanner", next.getAction());
        assertEquals(Scanner.class.getName(),
                splash.getPackageManager().resolveActivity(next, 0).activityInfo.name);
    }

    private static void touch(SplashScreen splash, int action) {
        // Down time, event time and coordinates are all 0; only the action differs between calls.
        splash.onTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void launcherShowsSplashAndStartsScannerAfterFourSeconds() throws Exception {
        long started = System.nanoTime();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(splash.getPackageName());
        assertEquals(SplashScreen.class.getName(),
                splash.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        ViewGroup content = splash.findViewById(android.R.id.content);
        assertEquals(splash.getResources().getColor(R.color.splash_background),
                ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());

        Thread wait = splashThread();
        // Nothing has started at 3.5 s; joining for up to 3 s more, timed from before setup,
        // checks that the start came at 4 s or later.
        Thread.sleep(3500);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        wait.join(3000);
        assertTrue((System.nanoTime() - started) / 1000000 >= 4000);
        assertScannerStarted(splash);
    }

    @Test
    public void onlyATouchDownSkipsTheSplash() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Thread wait = splashThread();
        // Up and move events must not end the wait, so the thread is still alive 300 ms later; a
        // down then ends it within 250 ms.
        touch(splash, MotionEvent.ACTION_UP);
        touch(splash, MotionEvent.ACTION_MOVE);
        Thread.sleep(300);
        assertTrue(wait.isAlive());

        touch(splash, MotionEvent.ACTION_DOWN);
        wait.join(250);
        assertFalse(wait.isAlive());
        assertScannerStarted(splash);
    }
}
