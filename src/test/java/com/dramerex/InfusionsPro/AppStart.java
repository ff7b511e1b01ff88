/*
 * Walks the app's launch path. It starts from the launcher intent for FirstActivity and builds
 * each activity from the intent the previous one started. It drains the main looper and prints the
 * visible texts of screens that did not finish during setup, stopping when no further activity was
 * started.
 */
package com.dramerex.InfusionsPro;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): launches the app the way the system's launcher does, follows the screens it
 * opens and prints each one's visible texts. Run on its own with -Dtest=AppStart; the online
 * database is the document that -Dfirebase.document names.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Background tasks run synchronously, so their results are on screen before the texts are
        // printed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), FirstActivity.class.getName());
        while (intent != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // A screen that finished during setup prints nothing, but the activity it started is
            // still followed.
            if (!activity.isFinishing()) {
                System.out.println("== " + screen.getSimpleName());
                print(activity.getWindow().getDecorView());
            }
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
    }

    /**
     * Hidden views and their whole subtrees are skipped, as are empty texts.
     */
    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
