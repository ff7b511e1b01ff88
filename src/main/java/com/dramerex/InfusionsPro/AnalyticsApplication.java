package com.dramerex.InfusionsPro;

import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application class: the shared Google Analytics tracker, and the patient's weight bundle for
 * as long as the app runs (null until the weight dialog sets one).
 */
public class AnalyticsApplication extends Application {
    private Tracker mTracker;
    private Bundle weight_bundle;

    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    public Bundle getWeight_bundle() {
        return weight_bundle;
    }

    public void setWeight_bundle(Bundle weight_bundle) {
        this.weight_bundle = weight_bundle;
    }
}
