/*
 * Screen that lists stored collections and lets the user switch to, share, rename or delete them.
 * On create it reads the collection names and their files once from Collections, as two lists
 * matched by index. It builds one row per name and colours the row equal to the CURRENT_COLLECTION
 * setting in the primary colour. Tapping a row imports that collection's file, saves its name as
 * current and opens FirstActivity; it first offers a backup when myFunctions.exceededEdits reports
 * edits. Each row's dots open a menu whose actions compare the name with db.getCollectionName(),
 * and Delete rebuilds the screen by restarting it.
 */
package com.dramerex.InfusionsPro;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class backup_ManageCollections extends OriginActivity {
     SharedPreferences settings;
     SharedPreferences.Editor editor;
     LinearLayout collection_names_wrapper;
     /**
      * Matched to files by position: every handler finds a file through
      * files.get(collectionsNames.indexOf(name)), so both lists must keep the same order, and a
      * repeated name always resolves to its first file.
      */
     List<String> collectionsNames;
     ArrayList<File> files;
     CardView collections_wrapper;
     /**
      * Fetched in onCreate and closed in onDestroy; the menu handler fetches its own instance from
      * getInstance.
      */
     DatabaseHelper db;

    Collections collections ;

    Toolbar toolbar;
    TextView toolbar_title;

    RelativeLayout backup_button,download_button,new_collection_button;
    LinearLayout no_note, no_permission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_collections);

        Fabric.with(this, new Crashlytics());

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        Tracker myTracker = application.getDefaultTracker();

        myTracker.enableAdvertisingIdCollection(true);
        myTracker.setScreenName("Activity~Manage Collections");
        myTracker.send(new HitBuilders.ScreenViewBuilder().build());


        collections_wrapper = (CardView)findViewById(R.id.collections_wrapper);
        collection_names_wrapper = (LinearLayout) findViewById(R.id.collection_names_wrapper);
        backup_button = (RelativeLayout)findViewById(R.id.backup_button);
        download_button = (RelativeLayout)findViewById(R.id.download_button);
        new_collection_button = (RelativeLayout)findViewById(R.id.new_collection_button);
        no_note = (LinearLayout)findViewById(R.id.no_note);
        no_permission = (LinearLayout)findViewById(R.id.no_permission);


        settings = getSharedPreferences("settings", MODE_PRIVATE);
        editor = settings.edit();


        collections =new Collections();


        // Read once here, so changes on disk show only after the activity is recreated, as Delete
        // does.
        collectionsNames = collections.availabeCollectionsNames(this);
        files = collections.availabeCollectionsFiles(this);
        db = DatabaseHelper.getInstance(this);



        backup_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(backup_ManageCollections.this,Backup.class);
                startActivity(intent);
             }
        });

        download_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(backup_ManageCollections.this,Download.class);
                startActivity(intent);
            }
        });


        new_collection_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(backup_ManageCollections.this,AddCollection.class);
                startActivity(intent);
            }
        });


        myFunctions.touchView(backup_button,0.3f);
        myFunctions.touchView(new_collection_button,0.3f);
        myFunctions.touchView(download_button,0.3f);



        // Cleared first so the rows built below are the wrapper's only children.
        collection_names_wrapper.removeAllViews();

        for (final String collectionName : collectionsNames){
            // Inflated with no parent, so the row root's layout_ attributes are ignored and the
            // wrapper's default params apply.
            View collection_row = getLayoutInflater().inflate(R.layout.collection_row, null);
            ImageView collection_icon = (ImageView) collection_row.findViewById(R.id.collection_icon);
            RelativeLayout dots = (RelativeLayout) collection_row.findViewById(R.id.dots);
            TextView collection_name_view = (TextView) collection_row.findViewById(R.id.collection_name_view);
            collection_name_view.setText(collectionName);

            collection_names_wrapper.addView(collection_row);

            // With the "" default no row is highlighted.
            if (!collectionName.equals(settings.getString("CURRENT_COLLECTION", ""))) {
                collection_name_view.setTextColor(getResources().getColor(R.color.gray));
                collection_icon.setColorFilter(getResources().getColor(R.color.activity_bg));
            }else{
                collection_name_view.setTextColor(getResources().getColor(R.color.colorPrimary));
                collection_icon.setColorFilter(getResources().getColor(R.color.colorPrimary));

            }



            myFunctions.touchView(dots,0.3f);
            myFunctions.touchView(collection_row,0.3f);
            collection_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Example: with CURRENT_COLLECTION "A" and exceededEdits true, tapping "B"
                    // shows the warning, while tapping "A" falls to the else branch and imports
                    // "A" again straight away.
                    if (myFunctions.exceededEdits(backup_ManageCollections.this) && !collectionName.equals(settings.getString("CURRENT_COLLECTION", ""))){

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    // Does the same switch as the else branch below, except that
                                    // finish() is not called, so this screen stays in the back
                                    // stack.
                                    case DialogInterface.BUTTON_POSITIVE:

                                        collections.importCollection(backup_ManageCollections.this,files.get(collectionsNames.indexOf(collectionName)));

                                        settings.edit().putString("CURRENT_COLLECTION", collectionName).apply();

                                        Toast.makeText(backup_ManageCollections.this, "Successfuly changed to: "+collectionName, Toast.LENGTH_SHORT).show();

                                        Intent intent = new Intent(backup_ManageCollections.this,FirstActivity.class);
                                        startActivity(intent);


                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:


                                        break;

                                    // Opens Backup without switching collections; the user has to
                                    // tap the row again afterwards.
                                    case DialogInterface.BUTTON_NEUTRAL:

                                        Intent backup_intent = new Intent(backup_ManageCollections.this,Backup.class);
                                        startActivity(backup_intent);



                                        break;
                                }
                            }
                        };

                        // Cancelling this dialog runs no handler and leaves the current collection
                        // unchanged.
                        AlertDialog.Builder builder = new AlertDialog.Builder(backup_ManageCollections.this);
                        builder.setTitle("ATTENTON").setMessage("You have done some edits without backing-up your collection. Continue switching to this collection or backup first ?")
                                .setPositiveButton("Continue selecting this collection", dialogClickListener).setNeutralButton("Backup First", dialogClickListener)

                                .show();



                    }else {

                        // The import runs before CURRENT_COLLECTION is written, so the stored name
                        // changes only after importCollection returns.
                        collections.importCollection(backup_ManageCollections.this, files.get(collectionsNames.indexOf(collectionName)));

                        settings.edit().putString("CURRENT_COLLECTION", collectionName).apply();
                        Toast.makeText(backup_ManageCollections.this, "Successfuly changed to: " + collectionName, Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(backup_ManageCollections.this, FirstActivity.class);
                        startActivity(intent);
                        // finish() removes this screen, so Back from FirstActivity does not return
                        // here.
                        finish();
                    }
                }
            });

            dots.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String[] actions = {"Select This Collection","Share/Backup","Rename","Delete"};

                    AlertDialog.Builder builder = new AlertDialog.Builder(backup_ManageCollections.this);

                    // Overrides getView to recolour each item's text1 with colorAccent on top of
                    // the stock simple_list_item_1 layout.
                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(backup_ManageCollections.this,android.R.layout.simple_list_item_1){
                        @NonNull
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);

                            TextView textView = (TextView) view.findViewById(android.R.id.text1);
                            textView.setTextColor(getResources().getColor(R.color.colorAccent));

                            return view;
                        }
                    };
                    // Items are added in display order, and the click handler switches on the item
                    // text rather than its index; with shutdown true only "Share/Backup" is added,
                    // so which 0 maps to it.
                    arrayAdapter.add("Share/Backup");

                    if(!settings.getBoolean("shutdown",false)){

                        arrayAdapter.add("Rename");
                        arrayAdapter.add("Delete");
                    }


                    builder.setTitle(collectionName);

                    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // A separate lookup from getInstance that shadows the field; Delete
                            // closes this instance.
                            final DatabaseHelper db = DatabaseHelper.getInstance(backup_ManageCollections.this);
                            String strName = arrayAdapter.getItem(which);
                            switch (strName) {
                                case "Share/Backup":

                                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                                    StrictMode.setVmPolicy(builder.build());


                                    // A non-current collection whose file exists is shared from
                                    // that file; the current collection, or one whose file is
                                    // missing, goes to the else branch, which calls
                                    // sharedCollection with true and no file.
                                    if (files.get(collectionsNames.indexOf(collectionName)).exists() && !collectionName.equals(db.getCollectionName())) {
                                        Intent share = new Intent(Intent.ACTION_SEND);


                                        Uri uri = Uri.fromFile(collections.sharedCollection(backup_ManageCollections.this, false, files.get(collectionsNames.indexOf(collectionName))));
                                        share.putExtra(Intent.EXTRA_STREAM, uri);

                                        //Intent Types: Binaries.
                                        share.setType("application/zip");

                                        startActivity(Intent.createChooser(share, "Share Collection : " + collectionName));

                                    } else {
                                        Intent share = new Intent(Intent.ACTION_SEND);

                                        Uri uri = Uri.fromFile(collections.sharedCollection(backup_ManageCollections.this, true, null));
                                        share.putExtra(Intent.EXTRA_STREAM, uri);

                                        //Intent Types: Binaries.
                                        share.setType("application/zip");
                                        startActivity(Intent.createChooser(share, "Share Current Collection : " + collectionName));


                                        // startActivity returns as soon as the chooser launches,
                                        // so the edit count resets whether or not the share
                                        // completes; only this branch resets it.
                                        myFunctions.resetEdits(backup_ManageCollections.this);

                                    }

                                    break;
                                case "Rename":

                                    Intent renameCollection = new Intent(backup_ManageCollections.this, EditCollection.class);
                                
                                    // Here the current collection is identified by the database
                                    // name, not by the CURRENT_COLLECTION setting; it gets the
                                    // current_collection flag and no COLLECTION_NAME extra.
                                    if (collectionName.equals(db.getCollectionName())) {
                                        renameCollection.putExtra("current_collection", true);

                                        renameCollection.putExtra("name", "Rename Current Collection");

                                    } else {
                                        renameCollection.putExtra("COLLECTION_NAME", collectionName);
                                        renameCollection.putExtra("name", "Rename Collection");

                                    }
                                    // With CLEAR_TOP, an EditCollection already in the task is
                                    // brought forward and the activities above it are finished.
                                    renameCollection.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(renameCollection);
                                    break;

                                case "Delete":

                                    // Both branches close db before continuing; deleting the
                                    // active collection is refused outright.
                                    if (collectionName.equals(db.getCollectionName())){
                                        db.close();
                                        myFunctions.showAlert(backup_ManageCollections.this,"Sorry, You can't delete the currently active collection.");
                                    }else {
                                        db.close();

                                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                switch (which) {
                                                    case DialogInterface.BUTTON_POSITIVE:

                                                        // File.delete() returns false when nothing was
                                                        // removed, which shows the error toast; either way
                                                        // the screen is restarted.
                                                        if (files.get(collectionsNames.indexOf(collectionName)).delete()) {
                                                            Toast.makeText(backup_ManageCollections.this, "Successfully deleted " + collectionName, Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            Toast.makeText(backup_ManageCollections.this, "Error occured", Toast.LENGTH_SHORT).show();

                                                        }

                                                        // finish() followed by startActivity(getIntent())
                                                        // recreates the screen, so the name and file lists
                                                        // are read again.
                                                        finish();
                                                        startActivity(getIntent());
                                                        break;

                                                    case DialogInterface.BUTTON_NEGATIVE:
                                                        //No button clicked
                                                        break;
                                                }
                                            }
                                        };

                                        AlertDialog.Builder confirm = new AlertDialog.Builder(backup_ManageCollections.this);
                                        confirm.setMessage("Sure you want to delete '" + collectionName + "' ?")
                                                .setPositiveButton("Yes", dialogClickListener)
                                                .setNegativeButton("No", dialogClickListener).show();

                                    }

                                    break;

                                default:


                                    break;
                            }

                        }
                    });
                    builder.show();

                }
            });



        }
    }

    /**
     * Opens the system details page for this app, where its permissions can be changed; NEW_TASK
     * starts that settings screen in its own task.
     */
    public void EditPermissions(View view) {
        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the helper fetched in onCreate.
        db.close();
    }
}
