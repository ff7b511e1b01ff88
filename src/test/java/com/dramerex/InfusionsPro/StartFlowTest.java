/*
 * Follows the way into the app: FirstActivity's choice between Download and the list, the
 * published-version check that leads to Update, Download's collection import, and Success. The
 * system property named by DOCUMENT holds the path of the JSON file these screens read as the
 * database document. setUp points it at the sample file and tearDown clears it, since a system
 * property outlives a single case. The document helper writes a temporary JSON file with a chosen
 * version and collections map, so each case can publish its own version or links.
 */
package com.dramerex.InfusionsPro;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

import static com.dramerex.InfusionsPro.AppFixtures.*;
import static org.junit.Assert.*;

/** Launch, version check and Update, Download and Success: the way into the app. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    private static final String DOCUMENT = "firebase.database.document";

    @Before
    public void setUp() throws Exception {
        returningUser();
        System.setProperty(DOCUMENT, "stubs/sample/database.json");
    }

    @After
    public void tearDown() {
        System.clearProperty(DOCUMENT);
    }

    private static String document(String version) throws Exception {
        return document(version, "{}");
    }

    /**
     * version is written unquoted, so 2.3 becomes a JSON number and null a JSON null. collections
     * must already be valid JSON.
     */
    private static String document(String version, String collections) throws Exception {
        File file = File.createTempFile("database", ".json");
        try (FileWriter out = new FileWriter(file)) {
            out.write("{\"version\": " + version + ", \"collections\": " + collections + "}");
        }
        return file.getPath();
    }

    @Test
    public void firstRunOpensDownloadAndLaterRunsOpenTheList() {
        settings().edit().remove("FIRST_RUN_VERSION").apply();
        assertTrue(start(FirstActivity.class).isFinishing());
        assertEquals(Download.class.getName(), nextStarted().getComponent().getClassName());

        settings().edit().putBoolean("FIRST_RUN_VERSION", false).apply();
        start(FirstActivity.class);
        Intent next = nextStarted();
        assertEquals(DrugsList.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("starting", false));
        assertEquals(2, settings().getInt("run_times", 0));
    }

    @Test
    public void newerMinorVersionOffersAnUpdateThatCanBeDismissed() throws Exception {
        // The first launch only stores 2.3 as published_version. Update comes on the second
        // launch, after that launch's list intent, so two intents are consumed first. This version
        // leaves shutdown false.
        System.setProperty(DOCUMENT, document("2.3"));
        start(FirstActivity.class);
        assertEquals("2.3", settings().getString("published_version", ""));
        nextStarted();
        start(FirstActivity.class);
        nextStarted();
        assertEquals(Update.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(settings().getBoolean("shutdown", true));

        // Here Update can be dismissed, and update(null) opens Links.url with ACTION_VIEW.
        Update update = start(Update.class);
        assertEquals(View.VISIBLE, update.findViewById(R.id.dismiss).getVisibility());
        update.update(null);
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Links.url, store.getDataString());
    }

    @Test
    public void newerMajorVersionShutsDownAndOlderOnesClearIt() throws Exception {
        // With 3.1 published, shutdown is set and Update hides its dismiss button; back still
        // finishes it.
        System.setProperty(DOCUMENT, document("3.1"));
        start(FirstActivity.class);
        start(FirstActivity.class);
        assertTrue(settings().getBoolean("shutdown", false));
        Update update = start(Update.class);
        assertEquals(View.INVISIBLE, update.findViewById(R.id.dismiss).getVisibility());
        update.onBackPressed();
        assertTrue(update.isFinishing());

        // Publishing 1.9 clears shutdown, and a null version keeps the stored 1.9.
        System.setProperty(DOCUMENT, document("1.9"));
        start(FirstActivity.class);
        start(FirstActivity.class);
        assertFalse(settings().getBoolean("shutdown", true));

        System.setProperty(DOCUMENT, document("null"));
        start(FirstActivity.class);
        start(FirstActivity.class);
        assertEquals("1.9", settings().getString("published_version", ""));
    }

    @Test
    public void downloadShowsTheOfflinePanelWithoutTheDatabase() {
        // With no document path, Download shows the offline panel and hides the download view.
        System.clearProperty(DOCUMENT);
        Download download = start(Download.class);
        assertEquals(View.VISIBLE, download.findViewById(R.id.no_internet).getVisibility());
        assertEquals(View.GONE, download.findViewById(R.id.download).getVisibility());
    }

    @Test
    public void firstRunDownloadsEveryCollectionImportsTheChosenOneAndDropsMyCollection() {
        // The sample document lists ICU Infusions and Pediatric Drugs. On a first run, choosing
        // the second row imports both collections and removes My Collection. The chosen one
        // becomes current in settings and in the database, and the app moves to Success.
        collection("My Collection", dopamine());
        settings().edit().remove("FIRST_RUN_VERSION").apply();
        Download download = start(Download.class);
        LinearLayout rows = download.findViewById(R.id.buttonlayout);
        assertEquals(2, rows.getChildCount());
        assertEquals("ICU Infusions", ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());

        click(rows.getChildAt(1));

        assertEquals(java.util.Arrays.asList("ICU Infusions", "Pediatric Drugs"), new Collections().availabeCollectionsNames(app()));
        assertEquals("Pediatric Drugs", settings().getString("CURRENT_COLLECTION", ""));
        assertEquals("Pediatric Drugs", DatabaseHelper.getInstance(app()).getCollectionName());
        assertNotNull(idOf("Ceftriaxone"));
        assertEquals(Success.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aChosenNameWithBracketsIsImportedAndAFailedDownloadIsNoSuccess() throws Exception {
        // A link may be a file: path, and a name with brackets is stored as it is. The Lost link
        // names a file the import cannot read, so no activity starts and an error dialog appears.
        System.setProperty(DOCUMENT, document("2.0", "{\"1\": {\"name\": \"ICU (Adults)\", \"link\": \"file:stubs/sample/ICU_Infusions.db\"},"
                + " \"2\": {\"name\": \"Lost\", \"link\": \"file:stubs/sample/Lost.db\"}}"));
        settings().edit().remove("FIRST_RUN_VERSION").apply();
        Download download = start(Download.class);
        click(((LinearLayout) download.findViewById(R.id.buttonlayout)).getChildAt(0));
        assertEquals("ICU (Adults)", settings().getString("CURRENT_COLLECTION", ""));
        assertEquals("ICU (Adults)", DatabaseHelper.getInstance(app()).getCollectionName());
        assertEquals(Success.class.getName(), nextStarted().getComponent().getClassName());

        settings().edit().putBoolean("FIRST_RUN_VERSION", false).apply();
        click(((LinearLayout) download.findViewById(R.id.buttonlayout)).getChildAt(1));
        assertNull(nextStarted());
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("Error occured !"));
    }

    @Test
    public void aCollectionFromAServerThatGivesNoLengthDownloadsWithoutAPercent() throws Exception {
        byte[] collection = java.nio.file.Files.readAllBytes(new File("stubs/sample/ICU_Infusions.db").toPath());
        // Port 0 picks a free port. A response length of 0 makes the built-in server send a
        // chunked body with no Content-Length. The download then has no total to show a percent,
        // and the progress message reads Connecting.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
        server.createContext("/icu", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(collection);
            exchange.close();
        });
        server.start();
        try {
            System.setProperty(DOCUMENT, document("2.0", "{\"1\": {\"name\": \"ICU\", \"link\": \"http://localhost:" + server.getAddress().getPort() + "/icu\"}}"));
            Download download = start(Download.class);
            click(((LinearLayout) download.findViewById(R.id.buttonlayout)).getChildAt(0));
            assertEquals("Connecting ...", org.robolectric.Shadows.shadowOf(download.pd).getMessage().toString());
            assertEquals("ICU", DatabaseHelper.getInstance(app()).getCollectionName());
            assertEquals(Success.class.getName(), nextStarted().getComponent().getClassName());
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void anInstalledCollectionIsImportedAgainAfterYes() {
        // A collection already imported is labeled (Installed). Choosing it asks first, and yes
        // imports it again, which brings back the deleted Dopamine.
        Download first = start(Download.class);
        click(((LinearLayout) first.findViewById(R.id.buttonlayout)).getChildAt(0));
        assertEquals(Success.class.getName(), nextStarted().getComponent().getClassName());
        DatabaseHelper.getInstance(app()).delete_drug(idOf("Dopamine"));

        Download again = start(Download.class);
        View row = ((LinearLayout) again.findViewById(R.id.buttonlayout)).getChildAt(0);
        assertEquals("ICU Infusions (Installed)", ((TextView) row.findViewById(R.id.name)).getText().toString());
        click(row);
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(idOf("Dopamine"));
        assertEquals(Success.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void successShowsTheCollectionAndContinuesToTheList() {
        // Success shows the name from CURRENT_COLLECTION. Continuing opens the list, sets
        // FIRST_RUN_VERSION to false and finishes.
        settings().edit().putString("CURRENT_COLLECTION", "ICU Infusions").remove("FIRST_RUN_VERSION").apply();
        Success success = start(Success.class);
        assertEquals("ICU Infusions", ((TextView) success.findViewById(R.id.current_collection_name)).getText().toString());
        click(success.findViewById(R.id.continue_to_home));
        Intent next = nextStarted();
        assertEquals(DrugsList.class.getName(), next.getComponent().getClassName());
        assertFalse(settings().getBoolean("FIRST_RUN_VERSION", true));
        assertTrue(success.isFinishing());
    }
}
