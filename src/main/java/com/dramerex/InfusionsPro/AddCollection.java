/*
 * Asks for the name of a new collection and creates it. The name field carries a Saripaar
 * @NotEmpty rule, and save(View) does nothing but run the validator. The work happens in the
 * listener callbacks: on success the collection is created unless the name is already taken, the
 * name is stored as CURRENT_COLLECTION in the "settings" preferences, and FirstActivity is opened.
 * On failure the messages are shown on the field or as toasts.
 */
package com.dramerex.InfusionsPro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import io.fabric.sdk.android.Fabric;

import java.util.List;

public class AddCollection extends OriginActivity implements Validator.ValidationListener{

    Validator val;
    Button save;

    TextView tv;
    Toolbar toolbar;
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    /**
     * The validator reads this annotation when validate() runs, so an empty name never reaches
     * onValidationSucceeded.
     */
    @NotEmpty
    EditText et;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_collection);
        Fabric.with(this, new Crashlytics());
        Tracker t = ((AnalyticsApplication)getApplication()).getDefaultTracker();
        t.enableAdvertisingIdCollection(true);
        t.setScreenName("Activity~"+"Add Collection");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        tv = (TextView)findViewById(R.id.toolbar_title);
        tv.setText("New collection");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        et = (EditText)findViewById(R.id.catName);
        save = (Button)findViewById(R.id.save);

        et.setHint("New Collection Name");

        // The annotated field must already hold the view when validate() is called, which is why
        // it is assigned above.
        val = new Validator(this);
        val.setValidationListener(this);
    }

    public void save(View v){
        // The validator returns nothing here; its outcome arrives through onValidationSucceeded or
        // onValidationFailed.
        val.validate();
    }
    @Override
    public void onValidationSucceeded() {
        String col_name = et.getText().toString();
        settings = getSharedPreferences("settings", MODE_PRIVATE);
        editor = settings.edit();
        Collections c = new Collections();
        // A name already in use only shows a message: nothing is stored or created, and the screen
        // stays open so another name can be typed.
        if(c.fileExists(this,col_name)) {
            Toast.makeText(this, "Another collection with the same name already exists. Please enter a new one.", Toast.LENGTH_LONG).show();
        }
        else {
            // The new name becomes the current collection before it is created. apply() writes the
            // preference in the background, so the call returns at once.
            editor.putString("CURRENT_COLLECTION",col_name).apply();
            c.createCollection(this, col_name);
            Toast.makeText(this, col_name+" created successfully !", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this,FirstActivity.class));
        }
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);
            // Errors tied to a text field appear inline on that field; any other view's error
            // falls back to a long toast.
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
