package com.dramerex.InfusionsPro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;

/**
 * Backs up the active collection by sharing it as a ".infi" file, which also resets the count of
 * edits made since the last backup.
 */
public class Backup extends OriginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
    }

    public void backup(View view) {
        // Lets the file URI below leave the app, as the collection lists do.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Collections collections = new Collections();
        DatabaseHelper db = DatabaseHelper.getInstance(this);
        String name = db.getCollectionName();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(collections.sharedCollection(this, true, null)));
        share.setType("application/zip");
        startActivity(Intent.createChooser(share, "Share Current Collection : " + name));
        myFunctions.resetEdits(this);
    }
}
