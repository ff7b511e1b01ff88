/*
 * Confirmation screen that shows the stored CURRENT_COLLECTION name, or "Unknown" when none is
 * saved, and fades in a check icon over 2000 ms. Its only exit is the continue link, which opens
 * DrugsList and finishes this screen.
 */
package com.dramerex.InfusionsPro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class Success extends AppCompatActivity {

    TextView current_collection_name,continue_to_home;
    ImageView ic_check;
    SharedPreferences settings;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success);

        current_collection_name = (TextView) findViewById(R.id.current_collection_name);
        continue_to_home = (TextView) findViewById(R.id.continue_to_home);
        ic_check = (ImageView) findViewById(R.id.ic_check);

        settings = getSharedPreferences("settings", MODE_PRIVATE);


        current_collection_name.setText(settings.getString("CURRENT_COLLECTION", "Unknown"));
        continue_to_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open_home_activity();
            }
        });



        myFunctions.touchView(continue_to_home, 0.6f);

        YoYo.with(Techniques.FadeIn).duration(2000).playOn(ic_check);


    }



    void open_home_activity(){
        Intent intent = new Intent(this, DrugsList.class);

        // FIRST_RUN_VERSION is stored as false before DrugsList opens with starting set to true;
        // finish() then removes this screen from the back stack.
        settings.edit().putBoolean("FIRST_RUN_VERSION", false).apply();

        startActivity(intent.putExtra("starting", true));
        finish();
    }

    /**
     * Empty override: Back does nothing, so only the continue link leaves this screen.
     */
    @Override
    public void onBackPressed() {

    }
}
