/*
 * Runs the app's launch path under Robolectric and prints the screen it ends on. start resolves
 * the launcher intent, launches its activity, and keeps launching the next intent each activity
 * starts until one starts none. The last activity is then idled, and its title and visible texts
 * are printed. launch loads the class named by the intent's component, so each followed intent has
 * to name its component explicitly.
 */
package com.fenmemex.easypos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on this machine (not a test of a job): Robolectric is the Android host. It
 * resolves the manifest's launcher intent, starts that activity as Android would, follows each
 * activity it starts and prints the screen it lands on. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        while (intent != null) {
            activity = launch(intent);
            // Only the first intent each activity starts is followed; any others it starts are
            // left unread.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // Running the posted main-looper work first lets the printed tree reflect what start-up
        // scheduled.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(View view) {
        // isShown is false if this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // A tab bar prints as one line of bracketed titles, and its child views are not visited.
        if (view instanceof TabLayout) {
            TabLayout tabs = (TabLayout) view;
            StringBuilder titles = new StringBuilder("Tabs:");
            for (int i = 0; i < tabs.getTabCount(); i++) {
                titles.append(" [").append(tabs.getTabAt(i).getText()).append(']');
            }
            System.out.println(titles);
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
