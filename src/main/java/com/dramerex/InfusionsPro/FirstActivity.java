/*
 * Acts as the launch screen. Each start bumps a stored launch counter and starts a background
 * version check; on first run it also starts a background country check. It then forwards to the
 * download screen or the drug list and finishes itself. The version check reads a published
 * version from a Firebase database into shared preferences and compares it with the built-in
 * version. When the published number is higher, it opens the update screen, and it sets a
 * "shutdown" flag when the major part is higher. Both helpers use the "settings" preferences,
 * which must be loaded before either task starts.
 */
package com.dramerex.InfusionsPro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import io.fabric.sdk.android.Fabric;

public class FirstActivity extends AppCompatActivity {

    SharedPreferences settings;
    DatabaseReference fire;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        settings = getSharedPreferences("settings", MODE_PRIVATE);

        // Launch counter: a missing key reads as 0, so the first launch stores 1.
        int run_times = settings.getInt("run_times", 0);
        settings.edit().putInt("run_times", run_times + 1).apply();
        // Runs on every launch regardless of the branch below, so the task may still be running
        // after this activity finishes.
        new update_check().execute();

        //check if it's first run
        if (settings.getBoolean("FIRST_RUN_VERSION", true)) {
            new country_check().execute();
            Intent intent = new Intent(FirstActivity.this, Download.class);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(FirstActivity.this, DrugsList.class);
            intent.putExtra("starting", true);
            startActivity(intent);
            finish();
        }
    }


// Update and Shutdown system
    private void setup_firebase() {
        fire = FirebaseDatabase.getInstance().getReferenceFromUrl("https://app-database.example");
        // Read once per launch, so the finished activity is not held for later changes.
        fire.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Stored as text by string concatenation. A missing "version" child keeps the
                // stored value, because the text "null" is not a version.
                if (dataSnapshot.child("version").getValue() != null)
                    settings.edit().putString("published_version", dataSnapshot.child("version").getValue() + "").apply();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });

        // Built-in version. The stored default is this value as text, so until a published version
        // has been saved, the check lands in the last branch.
        Double app_version = Double.parseDouble("2.0");
        Double published_version = Double.parseDouble(settings.getString("published_version", app_version + ""));

        // A newer published number with the same major part (2.0 vs 2.5, floors both 2) asks for
        // an update. A higher major part (3.1, floor 3 > 2) sets the shutdown flag. Anything else,
        // such as 1.9 or 2.0, clears the flag.
        if ((app_version < published_version) && (Math.floor(app_version) == Math.floor(published_version))) {
            updateApp();
        } else if (Math.floor(app_version) < Math.floor(published_version)) {
            shutdown();
        } else {
            settings.edit().putBoolean("shutdown", false).apply();
        }
    }

    private void shutdown() {
        settings.edit().putBoolean("shutdown", true).apply();
        startActivity(new Intent(this, Update.class));
    }

    private void updateApp() {
        settings.edit().putBoolean("shutdown", false).apply();
        startActivity(new Intent(this, Update.class));
    }

    class country_check extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            myFunctions.checkCountry(FirstActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    class update_check extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            setup_firebase();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }
}
