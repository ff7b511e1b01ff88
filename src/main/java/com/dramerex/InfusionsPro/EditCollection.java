/*
 * Screen that renames a collection. When the intent's "current_collection" flag is set, onCreate
 * takes the old name from the database; otherwise it takes the "COLLECTION_NAME" extra. It
 * prefills the text field with that name. save runs the Saripaar validator, which calls back
 * onValidationSucceeded or onValidationFailed. A successful rename opens FirstActivity and closes
 * this screen, while a name clash shows an alert and keeps the screen open.
 */
package com.dramerex.InfusionsPro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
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

 public class EditCollection extends OriginActivity implements Validator.ValidationListener {
    /**
     * Saripaar reports an empty field through onValidationFailed, so no rename is attempted with a
     * blank name.
     */
    @NotEmpty
    EditText collectionName_field;
    Validator validator;
    String collection_name;
    Toolbar toolbar;
    TextView toolbar_title;
    SharedPreferences settings;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_collection);
        Fabric.with(this, new Crashlytics());

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        // Reports this screen to Google Analytics under a fixed screen name.
        Tracker mTracker = application.getDefaultTracker();
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.setScreenName("Activity~Edit Collection");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText("Rename Collection");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Intent intent = getIntent();
        // The current collection's name is read from the database; on this path the
        // "COLLECTION_NAME" extra is not used.
        if(intent.getBooleanExtra("current_collection",false)){
            DatabaseHelper myDB = DatabaseHelper.getInstance(this);
            collection_name = myDB.getCollectionName();
            myDB.close();
        }
        else
        collection_name = intent.getStringExtra("COLLECTION_NAME");

        collectionName_field = (EditText) findViewById(R.id.catName);
        collectionName_field.setText("");
        collectionName_field.append(collection_name);
        validator = new Validator(this);
        // Results of validate are delivered to this activity's two callbacks.
        validator.setValidationListener(this);
    }

    public void save(View view) {
        validator.validate();
    }


    @Override
    public void onValidationSucceeded() {
        String new_collection_name = collectionName_field.getText().toString().trim();
        Collections collection = new Collections();

        // Collection files use underscores for spaces, so "My List" is checked as "My_List".
        boolean fileExists= collection.fileExists(this,new_collection_name.replace(" " , "_"));
        DatabaseHelper db = DatabaseHelper.getInstance(this);

        // Keeping the same name passes even though its file exists; any other existing file blocks
        // the rename. The comparison uses the trimmed new name.
        if(!fileExists || collection_name.equals(new_collection_name)) {
            Intent intent = getIntent();
            if(intent.getBooleanExtra("current_collection",false)){
                // For the current collection, the new name is stored under CURRENT_COLLECTION in
                // the "settings" preferences. The file is then renamed from the name the database
                // holds, and the current collection is renamed after that.
                settings = getSharedPreferences("settings", MODE_PRIVATE);
                editor=settings.edit();
                editor.putString("CURRENT_COLLECTION",new_collection_name).apply();
                collection.renameCollectionFile(this, db.getCollectionName(), new_collection_name);
                collection.renameCurrentCollection(this, new_collection_name);
            } else collection.renameCollectionFile(this,collection_name,new_collection_name);
            Toast.makeText(this, "Renamed successfully !", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, FirstActivity.class));
            finish();
        }
        else{
            // The old name stays in place and the screen remains open for another try.
            myFunctions.showAlert(this,"Another collection with the same name already exists. Please enter a new one.");
        }
    }
    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Each error goes on its EditText; any other view gets a toast instead.
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
