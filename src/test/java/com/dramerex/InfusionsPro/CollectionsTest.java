/*
 * Robolectric tests that drive the collection screens through their views, then check the results
 * in the shared preferences, the DatabaseHelper singleton and the next started intent. Each test
 * starts from two collections, Peds with one drug and ICU with two, and the assertions treat ICU
 * as the active one. Rows and name lists come out in name order, so the tests pick a collection by
 * its child index. Menu and dialog steps depend on order: a row's dots menu must be opened before
 * chooseItem, and a dialog must be showing before clickAlert.
 */
package com.dramerex.InfusionsPro;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static com.dramerex.InfusionsPro.AppFixtures.*;
import static org.junit.Assert.*;

/** Manage collections, new and renamed collections, importing a shared file and the Backup screen. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {

    @Before
    public void setUp() throws Exception {
        returningUser();
        // Peds holds only ceftriaxone, so the tests can tell which collection is open by which
        // drug names resolve to an id.
        collection("Peds", drug("Ceftriaxone", "vial", "1", "gram", "10", "50", "100", "mg/kg", "day", "24"));
        collection("ICU", dopamine(), amikacin());
    }

    /**
     * The assertions expect rows in name order: with only ICU and Peds, child 0 is ICU and child 1
     * is Peds.
     */
    private static LinearLayout rows(backup_ManageCollections manage) {
        return manage.findViewById(R.id.collection_names_wrapper);
    }

    /**
     * Works only for an intent that names a component, because getComponent() returns null
     * otherwise and this call would then throw.
     */
    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /**
     * Opens a shared collection file read-only as SQLite and counts the rows of its drugs table.
     * The finally block closes the handle even when the query throws.
     */
    private static int drugsIn(File shared) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(shared.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return (int) android.database.DatabaseUtils.queryNumEntries(db, "drugs");
        } finally {
            db.close();
        }
    }

    @Test
    public void manageListsTheCollectionsAndSwitchesToTheChosenOne() {
        backup_ManageCollections manage = start(backup_ManageCollections.class);
        assertEquals(2, rows(manage).getChildCount());
        TextView icu = rows(manage).getChildAt(0).findViewById(R.id.collection_name_view);
        assertEquals("ICU", icu.getText().toString());
        // The active collection's name is drawn in the primary colour, which is how the list marks
        // it.
        assertEquals(manage.getResources().getColor(R.color.colorPrimary), icu.getCurrentTextColor());

        // Each click is followed by nextStarted, so the next assertion reads the intent from this
        // click and not an earlier one.
        click(manage.findViewById(R.id.backup_button));
        assertEquals(Backup.class.getName(), screen(nextStarted()));
        click(manage.findViewById(R.id.download_button));
        assertEquals(Download.class.getName(), screen(nextStarted()));
        click(manage.findViewById(R.id.new_collection_button));
        assertEquals(AddCollection.class.getName(), screen(nextStarted()));

        // With no edits recorded no warning appears, so one row click switches everything to Peds:
        // the preference, the open database and the drug ids.
        click(rows(manage).getChildAt(1));
        assertEquals("Peds", settings().getString("CURRENT_COLLECTION", ""));
        assertEquals("Peds", DatabaseHelper.getInstance(app()).getCollectionName());
        assertNotNull(idOf("Ceftriaxone"));
        assertNull(idOf("Dopamine"));
        assertEquals(FirstActivity.class.getName(), screen(nextStarted()));
        assertTrue(manage.isFinishing());
    }

    @Test
    public void manageWarnsBeforeSwitchingAfterMoreThanThreeEdits() {
        // Four edits is above the threshold of three named by the test, so the row click shows a
        // dialog instead of switching.
        settings().edit().putInt("number_of_edits", 4).apply();
        backup_ManageCollections manage = start(backup_ManageCollections.class);
        click(rows(manage).getChildAt(1));
        // The neutral button opens Backup and leaves ICU open. The next click shows the dialog
        // again, and its positive button switches anyway.
        clickAlert(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Backup.class.getName(), screen(nextStarted()));
        assertEquals("ICU", DatabaseHelper.getInstance(app()).getCollectionName());
        click(rows(manage).getChildAt(1));
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Peds", DatabaseHelper.getInstance(app()).getCollectionName());
    }

    @Test
    public void manageSharesRenamesAndDeletesButNeverTheActiveCollection() {
        // Edits are set above zero so that the later check for 0 shows that sharing resets the
        // counter.
        settings().edit().putInt("number_of_edits", 4).apply();
        backup_ManageCollections manage = start(backup_ManageCollections.class);
        click(rows(manage).getChildAt(0).findViewById(R.id.dots));
        chooseItem("Share/Backup");
        // The started intent is a chooser, so the send intent is read from EXTRA_INTENT. Its
        // stream uri holds a file path named after the collection with the .infi suffix.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        File shared = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("ICU.infi", shared.getName());
        assertEquals(2, drugsIn(shared));
        assertEquals(0, myFunctions.numEdits(app()));

        click(rows(manage).getChildAt(1).findViewById(R.id.dots));
        chooseItem("Rename");
        Intent rename = nextStarted();
        assertEquals(EditCollection.class.getName(), screen(rename));
        assertEquals("Peds", rename.getStringExtra("COLLECTION_NAME"));

        click(rows(manage).getChildAt(0).findViewById(R.id.dots));
        chooseItem("Delete");
        // Asking to delete the active ICU collection only shows a refusal and deletes nothing.
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("You can't delete the currently active collection."));
        click(rows(manage).getChildAt(1).findViewById(R.id.dots));
        chooseItem("Delete");
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("ICU"), new Collections().availabeCollectionsNames(app()));

        // With the shutdown flag set, a freshly started screen is expected to offer a single item
        // in a row's menu.
        settings().edit().putBoolean("shutdown", true).apply();
        manage = start(backup_ManageCollections.class);
        click(rows(manage).getChildAt(0).findViewById(R.id.dots));
        android.widget.ListAdapter items = ((android.support.v7.app.AlertDialog) latestDialog()).getListView().getAdapter();
        assertEquals(1, items.getCount());
    }

    @Test
    public void aCollectionNameWithBracketsIsComparedAsText() {
        // The bracketed collection becomes the active one and sorts between ICU and Peds, so it
        // sits at row 1. The checks below expect the active marking, the delete refusal and the
        // current_collection flag to all apply to it.
        collection("ICU (Adults)", dopamine());
        backup_ManageCollections manage = start(backup_ManageCollections.class);
        TextView active = rows(manage).getChildAt(1).findViewById(R.id.collection_name_view);
        assertEquals("ICU (Adults)", active.getText().toString());
        assertEquals(manage.getResources().getColor(R.color.colorPrimary), active.getCurrentTextColor());
        click(rows(manage).getChildAt(1).findViewById(R.id.dots));
        chooseItem("Delete");
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("You can't delete the currently active collection."));
        click(rows(manage).getChildAt(1).findViewById(R.id.dots));
        chooseItem("Rename");
        Intent rename = nextStarted();
        assertTrue(rename.getBooleanExtra("current_collection", false));

        // Saving without changing the name still reports success and returns to FirstActivity, and
        // the active name stays the same.
        EditCollection edit = start(EditCollection.class, rename);
        click(edit.findViewById(R.id.save));
        assertEquals("Renamed successfully !", ShadowToast.getTextOfLatestToast());
        assertEquals(FirstActivity.class.getName(), screen(nextStarted()));
        assertEquals("ICU (Adults)", DatabaseHelper.getInstance(app()).getCollectionName());

        // Even above the edit threshold, clicking the row of the collection already active opens
        // FirstActivity at once and shows no warning.
        settings().edit().putInt("number_of_edits", 4).apply();
        click(rows(manage).getChildAt(1));
        assertEquals(FirstActivity.class.getName(), screen(nextStarted()));
        assertTrue(manage.isFinishing());
    }

    @Test
    public void aNewCollectionIsEmptyActiveAndListedAndItsNameMustBeNew() {
        AddCollection add = start(AddCollection.class);
        click(add.findViewById(R.id.save));
        // An empty name is rejected with an error on the field itself.
        assertNotNull(((EditText) add.findViewById(R.id.catName)).getError());

        ((EditText) add.findViewById(R.id.catName)).setText("Peds");
        click(add.findViewById(R.id.save));
        // A duplicate name is refused with a toast, and ICU stays open in both the helper and the
        // preference, its drugs intact.
        assertEquals("Another collection with the same name already exists. Please enter a new one.", ShadowToast.getTextOfLatestToast());
        assertEquals("ICU", DatabaseHelper.getInstance(app()).getCollectionName());
        assertEquals("ICU", settings().getString("CURRENT_COLLECTION", ""));
        assertNotNull(idOf("Dopamine"));

        ((EditText) add.findViewById(R.id.catName)).setText("Renal Unit");
        click(add.findViewById(R.id.save));
        assertEquals(FirstActivity.class.getName(), screen(nextStarted()));
        assertEquals("Renal Unit", DatabaseHelper.getInstance(app()).getCollectionName());
        assertEquals("Renal Unit", settings().getString("CURRENT_COLLECTION", ""));
        // Dopamine no longer resolves, which shows that the new collection starts with no drugs.
        assertNull(idOf("Dopamine"));
        assertEquals(Arrays.asList("ICU", "Peds", "Renal Unit"), new Collections().availabeCollectionsNames(app()));
    }

    @Test
    public void renamingActsOnTheRightCollectionAndRefusesDuplicates() {
        // With COLLECTION_NAME, the screen loads and edits that named collection, which here is
        // not the active one.
        EditCollection edit = start(EditCollection.class, new Intent(app(), EditCollection.class).putExtra("COLLECTION_NAME", "Peds"));
        assertEquals("Peds", ((EditText) edit.findViewById(R.id.catName)).getText().toString());
        ((EditText) edit.findViewById(R.id.catName)).setText("ICU");
        click(edit.findViewById(R.id.save));
        // Unlike AddCollection, this screen reports a duplicate in a dialog rather than a toast.
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("Another collection with the same name already exists."));
        ((EditText) edit.findViewById(R.id.catName)).setText("Pediatrics");
        click(edit.findViewById(R.id.save));
        assertEquals(Arrays.asList("ICU", "Pediatrics"), new Collections().availabeCollectionsNames(app()));
        // Renaming a collection that is not active leaves the open collection as it was.
        assertEquals("ICU", DatabaseHelper.getInstance(app()).getCollectionName());

        // The current_collection flag makes the screen load the active collection's name instead
        // of one passed by name.
        edit = start(EditCollection.class, new Intent(app(), EditCollection.class).putExtra("current_collection", true));
        assertEquals("ICU", ((EditText) edit.findViewById(R.id.catName)).getText().toString());
        ((EditText) edit.findViewById(R.id.catName)).setText("Critical Care");
        click(edit.findViewById(R.id.save));
        assertEquals(Arrays.asList("Critical Care", "Pediatrics"), new Collections().availabeCollectionsNames(app()));
        assertEquals("Critical Care", DatabaseHelper.getInstance(app()).getCollectionName());
        assertEquals("Critical Care", settings().getString("CURRENT_COLLECTION", ""));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void aSharedInfiFileIsImportedListedAndMadeCurrent() throws Exception {
        // Builds a share file from the active ICU collection, then renames it to look like one
        // received from someone else.
        File shared = new Collections().sharedCollection(app(), true, null);
        File received = new File(app().getExternalCacheDir(), "From_a_colleague.infi");
        assertTrue(shared.renameTo(received));
        // Switching to an empty collection means that finding Dopamine later proves the import
        // happened.
        collection("Empty");

        Intent open = new Intent(Intent.ACTION_VIEW, Uri.fromFile(received));
        // Both a plain file uri and the generic binary mime type are expected to resolve to the
        // import screen.
        assertEquals(ImportCollections.class.getName(), app().getPackageManager().resolveActivity(open, 0).activityInfo.name);
        assertEquals(ImportCollections.class.getName(), app().getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(received), "application/octet-stream"), 0).activityInfo.name);
        ImportCollections screen = start(ImportCollections.class, open);
        // The suggested name is the file name with the .infi suffix removed and each underscore
        // turned into a space.
        assertEquals("From a colleague", ((EditText) screen.findViewById(R.id.editText)).getText().toString());
        // Called directly, with a null view in place of a button click.
        screen.importCollection(null);
        assertEquals(FirstActivity.class.getName(), screen(nextStarted()));
        assertEquals("From a colleague", settings().getString("CURRENT_COLLECTION", ""));
        assertNotNull(idOf("Dopamine"));
        assertTrue(new Collections().availabeCollectionsNames(app()).contains("From a colleague"));
        assertEquals("From a colleague", DatabaseHelper.getInstance(app()).getCollectionName());
        backup_ManageCollections manage = start(backup_ManageCollections.class);
        assertEquals("From a colleague", text(rows(manage).getChildAt(1), R.id.collection_name_view));
        click(rows(manage).getChildAt(1).findViewById(R.id.dots));
        chooseItem("Delete");
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("You can't delete the currently active collection."));

        collection("Other");
        // The assertions expect the imported copy to sit in the files directory under the
        // underscored name. Importing it straight from there restores its drugs, Amikacin among
        // them.
        new Collections().importCollection(app(), new File(app().getFilesDir(), "From_a_colleague"));
        assertNotNull(idOf("Amikacin"));

        screen = start(ImportCollections.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(received)));
        screen.importCollection(null);
        // Importing the same received file again is refused with a dialog, since that name is
        // already listed.
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("Another collection with the same name is already present."));
    }

    @Test
    public void onlyInfiFilesAreImported() throws Exception {
        File other = File.createTempFile("collection", ".db");
        ImportCollections screen = start(ImportCollections.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(other)));
        assertEquals("ERROR ! Can't Import This File.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals(FirstActivity.class.getName(), screen(nextStarted()));
    }

    @Test
    public void backupSharesTheActiveCollectionAndResetsTheEdits() {
        // Backup shares the active collection through a chooser that wraps an application/zip
        // ACTION_SEND. Its stream is a database holding ICU's two drugs, and sharing resets the
        // edit count from 5 to 0.
        settings().edit().putInt("number_of_edits", 5).apply();
        Backup backup = start(Backup.class);
        backup.backup(null);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/zip", share.getType());
        assertEquals(2, drugsIn(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())));
        assertEquals(0, myFunctions.numEdits(app()));
    }
}
