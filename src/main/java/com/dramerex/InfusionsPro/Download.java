/*
 * Lets the user pick a drug collection from a list kept in a Firebase Realtime Database, download
 * its file into app storage, import it, make it the current collection and then open the Success
 * screen. onCreate registers two database listeners. One switches between the offline notice and
 * the download panel as the connection flag changes. The other rebuilds one row per collection and
 * marks the rows whose file already exists. Clicking a row either reselects an installed file or
 * starts one of two AsyncTasks; both tasks share the progress dialog pd and the preferences
 * editor, and each ends in success() or an error alert.
 */
package com.dramerex.InfusionsPro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Download extends OriginActivity {


    /**
     * Two panels are toggled by the connection listener, and no_permission is only looked up in
     * this class.
     */
    LinearLayout no_internet, no_permission, download;
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    ProgressDialog pd;
    TextView notice;
    /**
     * Both references are kept so onDestroy can detach the listener it added to each.
     */
    DatabaseReference fire, connected;
    ValueEventListener connected_listener, collections_listener;
    Button skip;

    /**
     * A single instance is used both by the list rows and by the background tasks to check, locate
     * and import collection files.
     */
    Collections myCollections;
    /**
     * Maps each collection name to its download link. It is filled row by row as the list is built
     * and is never cleared, so a repeated name keeps only the last link seen.
     */
    HashMap<String, String> links;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        // [START shared_tracker]
        // Obtain the shared Tracker instance.
        Fabric.with(this, new Crashlytics());
        // The cast requires the manifest's application class to be AnalyticsApplication; with any
        // other class it throws ClassCastException before the screen is set up.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        Tracker mTracker = application.getDefaultTracker();
        // [END shared_tracker]
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.setScreenName("Activity~Download");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        no_internet = findViewById(R.id.no_internet);
        no_permission = findViewById(R.id.no_permission);
        download = findViewById(R.id.download);
        skip = findViewById(R.id.skip);
        notice = findViewById(R.id.notice);

        myCollections = new Collections();
        links = new HashMap();


        // Skip is only offered during setup when more than one collection is available
        if (myCollections.availabeCollectionsFiles(this) != null &&
                myCollections.availabeCollectionsFiles(this).size() > 1 &&
                getIntent().getBooleanExtra("setup", false)) {
            // Skip is allowed
            skip.setVisibility(View.VISIBLE);
            notice.setVisibility(View.VISIBLE);
            //Check if it free app
            if ("".matches("free")) {
                skip.setVisibility(View.GONE);
            }
        } else {
            skip.setVisibility(View.GONE);
            notice.setVisibility(View.GONE);
        }

        // Skip option is not allowed
        skip.setVisibility(View.GONE);
        notice.setVisibility(View.GONE);


        // The "settings" preferences hold FIRST_RUN_VERSION, read when a row is clicked and in
        // success(), and CURRENT_COLLECTION, written after an import. One editor is created here
        // and reused by the dialog and both tasks, and each write calls apply().
        settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        editor = settings.edit();

        connected = FirebaseDatabase.getInstance().getReferenceFromUrl("https://infusions-pro.firebaseio.com/.info/connected");
        // This listener fires once with the current state and again on every change, so the panels
        // follow the connection as it drops and returns.
        connected_listener = connected.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                boolean connected = dataSnapshot.getValue(Boolean.class);
                if (connected) {
                    no_internet.setVisibility(View.GONE);
                    download.setVisibility(View.VISIBLE);
                } else {
                    no_internet.setVisibility(View.VISIBLE);
                    download.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                System.err.println("Listener was cancelled");
            }
        });

        fire = FirebaseDatabase.getInstance().getReference();
        // The listener watches the database root, so a change anywhere under it rebuilds the whole
        // list.
        collections_listener = fire.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The rows are built again from the new data.
                ((LinearLayout) findViewById(R.id.buttonlayout)).removeAllViews();
                // Each child of "collections" is expected to carry a "name" and a "link" child;
                // the loop adds one row per child in the order the snapshot gives.
                Iterable<DataSnapshot> children = dataSnapshot.child("collections").getChildren();
                Iterator<DataSnapshot> iterator = children.iterator();
                while (iterator.hasNext()) {
                    final DataSnapshot collection = iterator.next();

                    // Concatenating with "" turns a missing name into the text "null" instead of a
                    // null reference.
                    final String collectionName = "" + collection.child("name").getValue();
                    LinearLayout list = findViewById(R.id.buttonlayout);
                    View v = getLayoutInflater().inflate(R.layout.download_collection_layout, null);

                    ImageView icon = v.findViewById(R.id.icon);
                    TextView name = v.findViewById(R.id.name);
                    name.setText(collectionName);
                    list.addView(v);

                    // Existence is checked once, when the row is built, and the result is captured
                    // for the click handler; a download made later does not change it until the
                    // next data change rebuilds the rows.
                    final boolean collectionExists = myCollections.fileExists(Download.this, collectionName);
                    links.put("" + collection.child("name").getValue(), "" + collection.child("link").getValue());

                    if (collectionExists) {
                        name.setTextColor(getResources().getColor(R.color.gray));
                        name.append(" (Installed)");
                        icon.setAlpha(0.5f);
                    }

                    myFunctions.touchView(v, 0.5f);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (collectionExists) {
                                //If collection is already available on the device
                                // make user a prompt to select it
                                DialogInterface.OnClickListener dialogClickListener =
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        // Yes button clicked
                                                        try {
                                                            // If collectionFile rejects the name, the
                                                            // IOException is logged and break skips both setting
                                                            // CURRENT_COLLECTION and calling success().
                                                            myCollections.importCollection(Download.this,
                                                                    collectionFile(collectionName));
                                                        } catch (IOException e) {
                                                            Log.e("Error: ", e.getMessage());
                                                            break;
                                                        }
                                                        // Set the current collection
                                                        editor.putString("CURRENT_COLLECTION",
                                                                "" + collection.child("name").getValue()).apply();
                                                        success();
                                                        break;
                                                    case DialogInterface.BUTTON_NEGATIVE:
                                                        //No button clicked
                                                        break;
                                                }
                                            }
                                        };

                                AlertDialog.Builder builder = new AlertDialog.Builder(Download.this);
                                builder.setTitle(collectionName)
                                        .setMessage("This collection is already downloaded on your device. Do you want to select it ?")
                                        .setPositiveButton("Yes", dialogClickListener)
                                        .setNegativeButton("No", dialogClickListener)
                                        .show();
                            } else {
                                // If the user has more than one collection
                                // and this is the first run version
                                // Just download the selected collection and import it
                                if(myCollections.availabeCollectionsFiles(getBaseContext()) != null &&
                                        myCollections.availabeCollectionsFiles(getBaseContext()).size() > 1 &&
                                        settings.getBoolean("FIRST_RUN_VERSION", true)){
                                    // Both tasks take the link as params[0] and the name as
                                    // params[1].
                                    new DownloadFileFromURL().execute(collection.child("link").getValue() + "", collection.child("name").getValue() + "");
                                }
                                // If it's the first run version of the app with a new collection
                                // Download all the new collections and import the selected one
                                else if(settings.getBoolean("FIRST_RUN_VERSION", true)){
                                    new DownloadAllFiles().execute(collection.child("link").getValue() + "", collection.child("name").getValue() + "");
                                }
                                // If nothing above is true just download the selected collection
                                else{
                                    new DownloadFileFromURL().execute(collection.child("link").getValue() + "", collection.child("name").getValue() + "");
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The shared flag is false while this screen is in front and true once it pauses.
        selected_activity_for_app_pause = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        selected_activity_for_app_pause = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Resolves a collection's file inside the app's private files directory. The name is mapped by
     * untrimName and both paths are made canonical before comparing, so a name that resolves
     * outside the directory, such as one climbing with "..", throws instead of returning a file.
     * The base gets a trailing separator so that a sibling such as ".../files2/x" does not pass
     * the prefix test for ".../files".
     */
    private File collectionFile(String collectionName) throws IOException {
        File base = getFilesDir();
        File file = new File(base, myCollections.untrimName(collectionName));
        String basePath = base.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid collection name: " + collectionName);
        }
        return file;
    }

    /**
     * Runs on the main thread after an import succeeds. On a first run it removes the file titled
     * "My Collection" before opening the Success screen.
     */
    void success() {

        if (settings.getBoolean("FIRST_RUN_VERSION", true)) {
            Collections collections = new Collections();
            ArrayList<File> availables = collections.availabeCollectionsFiles(getApplicationContext());
            List<String> titles = collections.availabeCollectionsNames(getApplicationContext());

            // The index taken from the names list is used on the files list, so the two lists must
            // give collections in the same order. When the title is absent, indexOf returns -1 and
            // nothing is deleted.
            if (titles.indexOf("My Collection") != -1) {
                File defaultColl = availables.get(titles.indexOf("My Collection"));
                defaultColl.delete();
            }
        }
        // This screen stays on the back stack beneath Success.
        Intent i = new Intent(Download.this, Success.class);
        startActivity(i);
    }

    /**
     * The public signature with a single View parameter fits a layout onClick attribute. Asks for
     * confirmation before opening FirstActivity; "No" just closes the dialog.
     */
    public void skip(View view) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes button is clicked
                        Intent i = new Intent(Download.this, FirstActivity.class);
                        startActivity(i);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button is clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Attention please")
                .setMessage("Are you sure you want to skip downloading any of the new drugs collections and continue with your old one ?")
                .setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener)
                .show();
    }


    /**
     * Downloads one collection from params[0] into the file for the name in params[1], imports it
     * and records it as current. The name comes back as the result, or null on any failure.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // pd is the activity's field rather than the task's, so onDestroy can dismiss it.
            pd = new ProgressDialog(Download.this);
            pd.show();
            pd.setMessage("Connecting ...");
            pd.setProgress(0);
            // The dialog cannot be cancelled by the user, so it stays up until onPostExecute
            // dismisses it.
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
        }


        @Override
        protected String doInBackground(String... params) {

            try {
                URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();
                // This connection is used only to read the length; url.openStream below opens a
                // second connection for the bytes.
                connection.connect();

                // getContentLength gives -1 when the server sends no length, and the percent check
                // below depends on that.
                int length = connection.getContentLength();


                // The name is checked before the output stream is opened, so a rejected name
                // writes nothing.
                File file = collectionFile(params[1]);

                // download the file; both streams are closed however the copy ends
                try (InputStream input = new BufferedInputStream(url.openStream(), 8192);
                     OutputStream output = new FileOutputStream(file)) {
                    // Reads up to 1024 bytes at a time, and each read is written out before the
                    // next one.
                    byte data[] = new byte[1024];

                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // total is a long, so total * 100 cannot overflow an int on files beyond
                        // about 21 MB. For example, 512000 of 1024000 bytes gives 50. The percent
                        // is sent as a String because the task's progress type is String. A server
                        // that gives no length gets no percent.
                        if (length > 0) publishProgress((int) (total * 100 / length) + "");
                        output.write(data, 0, count);
                    }
                }

                // import file
                myCollections.importCollection(Download.this, file);

                // The stored value is the collection name, not a file path.
                editor.putString("CURRENT_COLLECTION",
                        params[1]).apply();
                return params[1];
            } catch (Exception e) {
                // Catches every failure of the steps above, from a malformed URL to the path check
                // to the import, and logs its message.
                Log.e("Error: ", e.getMessage());
            }

            // Null after a logged exception, and onPostExecute then reports the failure instead
            // of calling success().
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            pd.setIndeterminate(false);
            pd.setMax(100);
            pd.setMessage("Downloading ... " + progress[0] + "%");
            pd.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String file_url) {
            if (pd != null) {
                pd.dismiss();
            }

            if (file_url != null) success();
            else myFunctions.showAlert(Download.this, "Error occured !");
        }
    }

    /**
     * Used only on a first run with zero or one collection file present. It fetches every listed
     * collection but imports only the chosen one.
     */
    class DownloadAllFiles extends AsyncTask<String, String, String> {
        // Copied on the main thread, where the database listener writes links.
        final HashMap<String, String> toDownload = new HashMap<>(links);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(Download.this);
            pd.show();
            pd.setMessage("Connecting ...");
            pd.setProgress(0);
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
        }


        @Override
        protected String doInBackground(String... params) {

            // Downloads every collection recorded in links, not only the chosen one. Each file
            // restarts the progress at 0%. Returns the chosen one's name once it is imported.
            String imported = null;
            // HashMap iteration order is unspecified, so the chosen collection may be fetched at
            // any point in the sequence. With three links, the bar runs from 0 to 100 three times.
            for (Map.Entry<String, String> e : toDownload.entrySet()) {
                String link = e.getValue().toString();
                String name = e.getKey().toString();

                try {
                    URL url = new URL(link);
                    URLConnection connection = url.openConnection();
                    connection.connect();

                    int length = connection.getContentLength();

                    // A rejected name or any failed download is logged in the catch below and the
                    // loop moves on to the next entry, so one bad link does not stop the others.
                    File file = collectionFile(name);

                    // download the file; both streams are closed however the copy ends
                    try (InputStream input = new BufferedInputStream(url.openStream(), 8192);
                         OutputStream output = new FileOutputStream(file)) {
                        byte data[] = new byte[1024];

                        long total = 0;
                        int count;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            if (length > 0) publishProgress((int) (total * 100 / length) + "");
                            output.write(data, 0, count);
                        }
                    }

                    // import file
                    if(name.equals(params[1])){
                        myCollections.importCollection(Download.this, file);

                        editor.putString("CURRENT_COLLECTION",
                                params[1]).apply();
                        imported = name;
                    }
                } catch (Exception ex) {
                    Log.e("Error: ", ex.getMessage());
                }

            }

            // The result is null when the chosen collection failed, even if other files were
            // saved, and onPostExecute then shows the error alert.
            return imported;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            pd.setIndeterminate(false);
            pd.setMax(100);
            pd.setMessage("Downloading ... " + progress[0] + "%");
            pd.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String file_url) {
            if (pd != null) {
                pd.dismiss();
            }

            // success() runs only when the chosen collection was imported.
            if (file_url != null) success();
            else myFunctions.showAlert(Download.this, "Error occured !");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pd != null)
            pd.dismiss();
        // The listeners hold this screen; they stop with it.
        connected.removeEventListener(connected_listener);
        fire.removeEventListener(collections_listener);
    }


}
