/*
 * Base activity that, when the app comes back to the foreground, may ask whether to continue with
 * the saved weight data or reset it. onStop raises the static isAppWentToBg flag, and
 * onWindowFocusChanged records focus in the static windowHasFocus. The next onStart of any
 * instance reads both flags, clears the first, and decides whether to show the prompt. The three
 * instance flags gate the prompt, and the dialog's buttons and cancel listener reset them.
 */
package com.dramerex.InfusionsPro;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;

/**
 * Update and backup_ManageCollections extend this class without overriding onStart, so both
 * inherit the foreground prompt.
 */
public class OriginActivity extends AppCompatActivity{

    private SharedPreferences settings;

    /**
     * True while the prompt is on screen; it is checked before showing, so a second start cannot
     * stack another dialog.
     */
    boolean reset_dialog_currently_displayed = false;
    /**
     * This class never sets it to true, so the prompt appears only where other code raises it.
     */
    boolean selected_activity_for_app_pause = false;
    /**
     * The prompt is suppressed while this is true; in this class it is only ever cleared, in the
     * cancel listener.
     */
    boolean setweight_screen_is_visible = false;
    private AnalyticsApplication myApp;


    /**
     * Static, so every instance shares one value: the focus most recently reported to any
     * OriginActivity.
     */
    public static boolean windowHasFocus;
    public static boolean isAppWentToBg = false;

    private weightDialog dialog;
    private FragmentManager fm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @TargetApi(24)
    @Override
    protected void onStart() {
        myApp = (AnalyticsApplication) this.getApplication();

        settings = getSharedPreferences("settings", MODE_PRIVATE);


        // Runs before super.onStart(), and relies on settings and myApp having just been assigned
        // above.
        application_Will_Enter_Foreground();
        super.onStart();

    }



    @RequiresApi(api = 24)
    private void application_Will_Enter_Foreground() {

        // Example: onStop sets isAppWentToBg, and on the next start the window has not yet
        // regained focus, so this block runs and clears the flag at once; later starts with no
        // stop in between skip it.
        if (isAppWentToBg && !windowHasFocus) {

            isAppWentToBg = false;

            // Built on every return from the background, even when the prompt is then suppressed.
            FinalWeight d = new FinalWeight(myApp.getWeight_bundle(), settings.getBoolean("IBW", false));

            if (selected_activity_for_app_pause && !reset_dialog_currently_displayed && !setweight_screen_is_visible) {

                reset_dialog_currently_displayed = true;


                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                reset_dialog_currently_displayed = false;
                                break;

                            // Reset drops the weight bundle and stores "0" for WEIGHT and HEIGHT
                            // as two separate apply() calls, then calls restartActivity.
                            case DialogInterface.BUTTON_NEGATIVE:
                                reset_dialog_currently_displayed = false;
                                    myApp.setWeight_bundle(null);
                                    settings.edit().putString("WEIGHT", "0").apply();
                                    settings.edit().putString("HEIGHT", "0").apply();

                                myFunctions.restartActivity(OriginActivity.this);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:


                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Back or an outside touch cancels without pressing a button, so both flags are
                // cleared here to let the next return prompt again.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setweight_screen_is_visible = false;
                        reset_dialog_currently_displayed = false;
                    }
                });

                builder.setTitle(Html.fromHtml(d.finalMessage()))
                        .setMessage("Reset or continue with the same data ?")
                        .setPositiveButton("Continue", dialogClickListener)
                        .setNegativeButton("Reset", dialogClickListener).show();

            }
        }
    }


    @Override
    protected void onStop() {

        super.onStop();

        // Set after super.onStop(); the next onStart of whichever OriginActivity starts consumes
        // it.
        isAppWentToBg = true;


    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        OriginActivity.windowHasFocus = hasFocus;
    }


}
