/*
 * Imports a shared collection file. It reads the incoming file's name, rejects anything not ending
 * in ".infi", and prefills an editable name. On submit, the validator requires a non-empty name,
 * which must resolve to a file directly inside the cache directory and must not already exist as a
 * collection. The source is then copied there and handed to Collections for import, and the app
 * restarts at the launch screen. The cursor from the name lookup decides later whether the source
 * is read as a plain file path or through the content resolver.
 */
package com.dramerex.InfusionsPro;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class ImportCollections extends OriginActivity implements Validator.ValidationListener {
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    Uri collectionUri;
    Intent intent;
    Cursor cursor;
    String newFileName = "new_imported_collection";
    File newFile;
    String tempOutDir;
    Collections collections;
    Validator validator;

    @NotEmpty
    EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_collections);
        Fabric.with(this, new Crashlytics());

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.setScreenName("Activity~Import Collections");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());


        settings = getSharedPreferences("settings", MODE_PRIVATE);
        editor = settings.edit();

        editText = (EditText) findViewById(R.id.editText);

        intent = getIntent();
        collectionUri = getIntent().getData();
        String name;
        // Content URIs give their name through the "_display_name" column. When the query returns
        // no cursor or no row, the name comes from the path's last segment instead.
        cursor = getContentResolver().query(intent.getData(), new String[]{"_display_name"}, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            name = cursor.getString(0);
        } else {
            File file = new File(getIntent().getData().getPath());
            name = file.getName();
        }
        // Only whether there was a cursor is read later.
        if (cursor != null) cursor.close();

        // A rejected file sends the user back to the launch screen, and the return keeps the
        // validator from being set up.
        if (!name.endsWith(".infi")) {
            Toast.makeText(this, "ERROR ! Can't Import This File.", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, FirstActivity.class));
            finish();
            return;
        }

        collections = new Collections();

        editText.setText("");
        editText.append(collections.trimName(name));
        
        collections.check_permissions(this);
        validator = new Validator(this);
        validator.setValidationListener(this);
    }

    public void importCollection(View view) {
        // Validation reports back through onValidationSucceeded or onValidationFailed, both
        // implemented below.
        validator.validate();
    }

    private boolean copyFileToCache(Intent intent, String outputFile) {

        InputStream in;
        try {
            // A null cursor means the name came from a file path, so the data is opened as a local
            // file; otherwise it is opened through the content resolver.
            if (cursor == null) {
                in = new FileInputStream(getIntent().getData().getPath());
            } else {
                in = getContentResolver().openInputStream(intent.getData());
            }

        } catch (FileNotFoundException e) {
            return false;
        }
        if (in == null) {
            return false;
        }
        //Create a new file and copy to it; both streams are closed however the copy ends

        try (InputStream input = in; OutputStream out = new FileOutputStream(outputFile)) {

            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((len = input.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return true;

        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onValidationSucceeded() {
        newFileName = editText.getText().toString().trim();
        newFile = new File(getCacheDir(), newFileName);
        // The typed name becomes a path under the cache directory. A name such as "../x" or "a/b"
        // resolves elsewhere and is refused before anything is written.
        if (!isDirectChild(getCacheDir(), newFile)) {
            myFunctions.showAlert(this, "Error occured !");
            return;
        }
        tempOutDir = newFile.getPath();
        // An existing collection with this name is never overwritten; the user only gets a
        // dismissible dialog.
        if (!collections.fileExists(this, newFileName)) {
            if (copyFileToCache(intent, tempOutDir)) {
                // Recorded before the Collections calls, and the launch screen is opened only
                // after both return.
                editor.putString("CURRENT_COLLECTION", newFileName).apply();
                collections.importCollection(this, new File(tempOutDir));
                collections.createEmptyCollection(this, newFileName);

                Intent intent = new Intent(this, FirstActivity.class);
                startActivity(intent);
                finish();
                Toast.makeText(this, newFileName + " Imported Successfully !", Toast.LENGTH_SHORT).show();

            } else {
                myFunctions.showAlert(this, "Error occured !");
            }
        } else {
            DialogInterface.OnClickListener doNothing = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface Dialog, int which) {

                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Another collection with the same name is already present. Please rename one of them or delete the old one then try again.")
                    .setPositiveButton("Ok", doNothing).show();
        }

    }

    /**
     * Compares canonical forms, which resolve ".." and symlinks. For "../prefs" the parent is the
     * cache directory's own parent, so the result is false; a failure to resolve also gives false.
     */
    private boolean isDirectChild(File base, File file) {
        try {
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(base.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Each error is shown on its field when the field is an EditText, and otherwise as a long
        // toast.
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            // Display error messages ;)
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
