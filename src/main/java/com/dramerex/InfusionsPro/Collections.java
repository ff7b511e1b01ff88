package com.dramerex.InfusionsPro;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drug collections. Each collection is a copy of the collection database (DatabaseHelper.DB_NAME)
 * kept as a file in the app's files folder, named after the collection with spaces as underscores.
 * Importing a collection copies its file over the database that DatabaseHelper serves; edits stay
 * in that database until it is shared (backed up) or another collection replaces it.
 */
public class Collections {

    private static final String SHARED_EXTENSION = ".infi";

    public String untrimName(String name) {
        return name.replace(" ", "_");
    }

    public String trimName(String fileName) {
        if (fileName.endsWith(SHARED_EXTENSION))
            fileName = fileName.substring(0, fileName.length() - SHARED_EXTENSION.length());
        return fileName.replace("_", " ");
    }

    public boolean fileExists(Context context, String name) {
        return new File(context.getFilesDir(), untrimName(name)).exists();
    }

    /**
     * The collection files, by file name. Other files the app keeps there are not databases and
     * are left out.
     */
    public ArrayList<File> availabeCollectionsFiles(Context context) {
        ArrayList<File> files = new ArrayList<>();
        File[] all = context.getFilesDir().listFiles();
        if (all == null) return files;
        Arrays.sort(all);
        for (File file : all) {
            if (file.isFile() && isDatabase(file)) files.add(file);
        }
        return files;
    }

    /**
     * The names of availabeCollectionsFiles, in the same order.
     */
    public List<String> availabeCollectionsNames(Context context) {
        List<String> names = new ArrayList<>();
        for (File file : availabeCollectionsFiles(context)) names.add(trimName(file.getName()));
        return names;
    }

    /**
     * Makes the file the active collection. The shared helper is closed so that it reopens the new
     * file, which it upgrades when it is older.
     */
    public void importCollection(Context context, File file) {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        db.close();
        context.deleteDatabase(DatabaseHelper.DB_NAME);
        copy(file, context.getDatabasePath(DatabaseHelper.DB_NAME));
        db.setCollectionName(trimName(file.getName()));
    }

    /**
     * A new empty collection becomes the active one and is listed.
     */
    public void createCollection(Context context, String name) {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        db.close();
        context.deleteDatabase(DatabaseHelper.DB_NAME);
        db.setCollectionName(name);
        createEmptyCollection(context, name);
    }

    /**
     * Lists the active collection under the name, keeping a copy of it to choose again later.
     */
    public void createEmptyCollection(Context context, String name) {
        DatabaseHelper.getInstance(context).close();
        copy(context.getDatabasePath(DatabaseHelper.DB_NAME), new File(context.getFilesDir(), untrimName(name)));
    }

    public void renameCollectionFile(Context context, String oldName, String newName) {
        new File(context.getFilesDir(), untrimName(oldName)).renameTo(new File(context.getFilesDir(), untrimName(newName)));
    }

    public void renameCurrentCollection(Context context, String newName) {
        DatabaseHelper.getInstance(context).setCollectionName(newName);
    }

    /**
     * A ".infi" copy that another app can read: of the active database when current is true, else
     * of the given collection file.
     */
    public File sharedCollection(Context context, boolean current, File file) {
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        String name;
        if (current) {
            DatabaseHelper db = DatabaseHelper.getInstance(context);
            name = db.getCollectionName();
            db.close();
            file = context.getDatabasePath(DatabaseHelper.DB_NAME);
        } else {
            name = trimName(file.getName());
        }
        File shared = new File(dir, untrimName(name) + SHARED_EXTENSION);
        copy(file, shared);
        return shared;
    }

    public void check_permissions(Activity activity) {
        String permission = android.Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(activity, new String[]{permission}, 1);
    }

    private static boolean isDatabase(File file) {
        byte[] header = new byte[16];
        try (InputStream in = new FileInputStream(file)) {
            return in.read(header) == 16 && new String(header, "US-ASCII").equals("SQLite format 3\0");
        } catch (IOException e) {
            return false;
        }
    }

    private static void copy(File from, File to) {
        to.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        } catch (IOException e) {
            throw new IllegalStateException("Can't copy the collection " + from.getName(), e);
        }
    }
}
