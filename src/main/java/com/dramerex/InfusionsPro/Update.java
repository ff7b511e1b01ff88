/*
 * Update screen that starts Crashlytics, logs a screen view to the analytics tracker, and offers
 * to open Links.url in a viewer. When the shutdown setting is true, the dismiss button is hidden,
 * which leaves update or Back; Back ends the whole task.
 */
package com.dramerex.InfusionsPro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

public class Update extends OriginActivity {
     Button dismiss;
     SharedPreferences settings;
     boolean shutdown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        Fabric.with(this, new Crashlytics());

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        Tracker myTracker = application.getDefaultTracker();

        myTracker.enableAdvertisingIdCollection(true);
        myTracker.setScreenName("Activity~Update");
        myTracker.send(new HitBuilders.ScreenViewBuilder().build());


        settings = getSharedPreferences("settings", MODE_PRIVATE);
        shutdown =settings.getBoolean("shutdown",false);
        dismiss = (Button)findViewById(R.id.dismiss);


        // INVISIBLE hides the button but keeps its space in the layout.
        if (shutdown){
            dismiss.setVisibility(View.INVISIBLE);
        }


    }

    /**
     * The (View) signature fits an XML android:onClick handler; ACTION_VIEW lets the system pick
     * the app that opens the address.
     */
    public void update(View view) {

        String url = Links.url;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);


    }

    public void dismiss(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finishAffinity() also closes the activities below this one in the task, so Back exits
        // instead of returning to an earlier screen.
        finishAffinity();
    }
}
