// Stand-in for the Firebase Realtime Database client. It reads the database document (JSON) from
// the file or URL that the system property firebase.database.document gives, on this machine;
// without one, or when it cannot be read, the client is offline.
package com.google.firebase.database;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class FirebaseDatabase {
    private static final String DOCUMENT_PROPERTY = "firebase.database.document";
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** The node at the URL's path; the host is the project's and is not contacted. */
    public DatabaseReference getReferenceFromUrl(String url) {
        try {
            return new DatabaseReference(this, new URL(url).getPath().replaceAll("^/+|/+$", ""));
        } catch (java.net.MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The whole document, or null when it cannot be read. */
    Object read() {
        String location = System.getProperty(DOCUMENT_PROPERTY, "");
        if (location.isEmpty()) return null;
        try (InputStream in = location.contains(":/") ? new URL(location).openStream()
                : new java.io.FileInputStream(new File(location))) {
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return new JSONObject(scanner.hasNext() ? scanner.next() : "");
        } catch (Exception e) {
            return null;
        }
    }
}
