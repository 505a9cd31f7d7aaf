/*
 * Finds the launcher activity through the package's launch intent instead of a fixed class name,
 * then builds it with Robolectric and dumps the visible view tree before and after advancing the
 * main looper. The cast at the end requires the launcher activity itself to be MainActivity.
 */
package com.wellavan.jjzsgzj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import platformstub.PlatformServer;

/**
 * The app's start on this machine, where Robolectric is its host: brings up the platform server's
 * stand-in, starts the app from its launcher as Android would, and prints what the screen shows
 * and the URL the game page loads. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        PlatformServer.startFromSettings();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the manifest's launcher entry, and asSubclass fails at once if
        // that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("== " + app.getClass().getSimpleName() + " started, launcher " + launcher.getSimpleName());
        print(activity.getWindow().getDecorView(), "");
        // Advances the paused main looper's clock by two seconds, so posts delayed by up to that
        // long run before the second dump.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("== after the splash");
        print(activity.getWindow().getDecorView(), "");
        MainActivity main = (MainActivity) activity;
        System.out.println("== the game page: " + shadowOf((android.webkit.WebView) main.mX5WebView.getView()).getLastLoadedUrl());
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids in the app's own resource package (top byte 0x7f) are printed with a name.
        // Framework ids and views without an id print with no name.
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        // The X5 WebView is printed, but its children are not listed.
        if (view instanceof ViewGroup && !(view instanceof com.tencent.smtt.sdk.WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
