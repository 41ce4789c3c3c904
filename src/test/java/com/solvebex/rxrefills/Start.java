package com.solvebex.rxrefills;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host: Android's part and no more. It launches the
 * manifest's LAUNCHER activity, lets it run, starts the activity that its intent resolves to and
 * prints what that shows. Run by the README's start command, not by the tests; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static Activity launch(Intent intent) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        Class<? extends Activity> activity = Class.forName(info.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = launch(main);
        System.out.println(splash.getClass().getSimpleName() + " shows its splash");
        while (shadowOf(splash).peekNextStartedActivity() == null) {
            Thread.sleep(100);
        }
        Activity next = launch(shadowOf(splash).getNextStartedActivity());
        WebView page = next.findViewById(R.id.wvDSI);
        System.out.println(next.getClass().getSimpleName() + " started from the splash, loading "
                + shadowOf(page).getLastLoadedUrl());
        System.out.println("bridge RXAndroid: "
                + shadowOf(page).getJavascriptInterface("RXAndroid").getClass().getName());
    }
}
