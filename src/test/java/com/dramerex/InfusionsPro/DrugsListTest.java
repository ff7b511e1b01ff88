/*
 * Drives the DrugsList screen under Robolectric by clicking views, pressing back and reading the
 * dialogs, settings and intents that result. Each case starts from two saved collections, Peds and
 * ICU, with ICU shown and a 70 kg weight. The recycler helper runs layout before rows are read.
 * The showing helper finds a dialog fragment by its tag, so it is false both when the fragment is
 * absent and when its dialog is closed. The cases cover sections, locks and the buy dialog,
 * search, the weight dialog, the order of back presses, deletion, the slide menu and the
 * collections panel in the first row.
 */
package com.dramerex.InfusionsPro;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.dramerex.InfusionsPro.AppFixtures.*;
import static org.junit.Assert.*;

/** The drugs list, its rows and the collections panel of its first subheader. */
@RunWith(RobolectricTestRunner.class)
public class DrugsListTest {

    /**
     * ICU is created last, and the list opens on it. In these cases each collection call leaves
     * its newest collection active.
     */
    @Before
    public void setUp() throws Exception {
        returningUser();
        collection("Peds", drug("Ceftriaxone", "vial", "1", "gram", "10", "50", "100", "mg/kg", "day", "24"));
        collection("ICU", dopamine(), amikacin(), drug("Adenosine", "vial", "6", "mg", "2", "0.1", "0.3", "mg/kg", "bolus", "24"));
        weight(70);
    }

    /**
     * The recycler is laid out before it is returned, so every caller reads rows from a laid-out
     * view.
     */
    private static RecyclerView recycler(DrugsList list) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        layout(recycler);
        return recycler;
    }

    /**
     * All three must hold: a fragment with that tag, a created dialog, and that dialog on screen.
     */
    private static boolean showing(DrugsList list, String tag) {
        DialogFragment dialog = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
    }

    @Test
    public void listsTheActiveCollectionUnderLetterSubheadersWithAnIndex() {
        DrugsList list = start(DrugsList.class);
        RecyclerView recycler = recycler(list);
        DrugAdapter adapter = (DrugAdapter) recycler.getAdapter();
        // The five items are two letter subheaders and three drugs: A at 0, Adenosine at 1,
        // Amikacin at 2, D at 3 and Dopamine at 4. So section 1, D, maps to position 3. The first
        // subheader also carries the collections panel, which is why the text starts with ICU.
        assertArrayEquals(new Object[]{"A", "D"}, adapter.getSections());
        assertEquals(3, adapter.getPositionForSection(1));
        assertEquals(5, adapter.getItemCount());
        String shown = texts(recycler);
        assertTrue(shown, shown.startsWith("ICU\n"));
        assertTrue(shown, shown.contains("A\nAdenosine\nAdenosine Brand\n6mg / 2mL\nBolus\n"));
        assertTrue(shown, shown.contains("D\nDopamine\nDopamine Brand\n200mg / 5mL\nContinuous\n"));
        // Ceftriaxone, from Peds, is absent because only the active collection is listed.
        assertFalse(shown.contains("Ceftriaxone"));
        assertEquals("Weight : 70 kg", ((TextView) list.findViewById(R.id.weight_title)).getText().toString());
    }

    @Test
    public void aFreeUserSeesLocksOnDrugsNotUnlockedAndTheLockOffersTheFullVersion() {
        // A drug whose name starts with # is inserted straight into the database. With
        // first_save_ICU false it shows no lock while Dopamine does, and tapping a lock opens the
        // buy dialog.
        DatabaseHelper.getInstance(app()).insert_drug(drug("#Heparin", "vial", "5000", "iu", "5", "10", "20", "iu/kg", "hour", "24"));
        settings().edit().putBoolean("first_save_ICU", false).apply();
        DrugsList list = start(DrugsList.class);
        RecyclerView recycler = recycler(list);
        assertEquals(View.GONE, row(recycler, "#Heparin").findViewById(R.id.lock).getVisibility());
        View locked = row(recycler, "Dopamine").findViewById(R.id.lock);
        assertEquals(View.VISIBLE, locked.getVisibility());
        click(locked);
        assertTrue(showing(list, "buy"));
    }

    @Test
    public void searchMatchesGenericOrTradeNames() {
        DrugsList list = start(DrugsList.class);
        EditText search = list.findViewById(R.id.searchView);
        // Search ignores case and also matches trade names. getItemSize counts drugs only, so
        // clearing the search brings back 3, not the 5 list items.
        search.setText("DOPA");
        assertEquals(1, ((DrugAdapter) recycler(list).getAdapter()).getItemSize());
        search.setText("amikacin brand");
        assertTrue(texts(recycler(list)).contains("Amikacin"));
        click(list.findViewById(R.id.clear_search));
        assertEquals(3, ((DrugAdapter) recycler(list).getAdapter()).getItemSize());
        assertEquals(View.VISIBLE, list.findViewById(R.id.add_drug).getVisibility());
    }

    @Test
    public void theWeightBarOpensTheWeightDialogAndWithoutAWeightItOpensByItself() {
        DrugsList list = start(DrugsList.class);
        assertFalse(showing(list, "weightDialog"));
        click(list.findViewById(R.id.weight_layout));
        assertTrue(showing(list, "weightDialog"));

        ((AnalyticsApplication) app()).setWeight_bundle(null);
        assertTrue(showing(start(DrugsList.class), "weightDialog"));
    }

    @Test
    public void backClosesTheCalculatorThenSelectionThenSearchThenAsksForTheClosingWeight() {
        // Back is consumed in a fixed order. The open calculator closes first. In multi-select,
        // one press clears the selection but keeps the mode, and a second press leaves it. Next
        // the search text is cleared, and only then does back ask for the weight with the closing
        // flag.
        DrugsList list = start(DrugsList.class);
        click(row(recycler(list), "Dopamine").findViewById(R.id.titlesLayout));
        assertEquals(View.VISIBLE, list.findViewById(R.id.drug_calc_fragment).getVisibility());
        list.onBackPressed();
        assertEquals(View.GONE, list.findViewById(R.id.drug_calc_fragment).getVisibility());

        click(list.findViewById(R.id.multi_selection_button));
        click(row(recycler(list), "Dopamine").findViewById(R.id.titlesLayout));
        assertEquals(View.VISIBLE, list.findViewById(R.id.tools_bar).getVisibility());
        list.onBackPressed();
        assertTrue(list.multi);
        assertTrue(list.selected_drugs_ids.isEmpty());
        list.onBackPressed();
        assertFalse(list.multi);

        ((EditText) list.findViewById(R.id.searchView)).setText("ami");
        list.onBackPressed();
        assertEquals("", ((EditText) list.findViewById(R.id.searchView)).getText().toString());

        list.onBackPressed();
        idle();
        assertTrue(showing(list, "weightDialog"));
        assertTrue(list.weight_dialog.getArguments().getBoolean("closing"));
        // Back inside the closing weight dialog finishes the list and drops the stored weight
        // bundle.
        list.weight_dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(list.isFinishing());
        assertNull(((AnalyticsApplication) app()).getWeight_bundle());
    }

    @Test
    public void deletingSelectedDrugsIsForTheFullVersion() {
        // Without the full version, delete shows the buy dialog and the drug stays. Once selected
        // is true, delete asks for confirmation, removes only the chosen drug and finishes the
        // list.
        DrugsList list = start(DrugsList.class);
        click(list.findViewById(R.id.multi_selection_button));
        click(row(recycler(list), "Amikacin").findViewById(R.id.titlesLayout));
        click(list.findViewById(R.id.tools_delete_button));
        assertTrue(showing(list, "buy"));
        assertNotNull(idOf("Amikacin"));

        settings().edit().putBoolean("selected", true).apply();
        click(list.findViewById(R.id.tools_delete_button));
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertNull(idOf("Amikacin"));
        assertNotNull(idOf("Dopamine"));
        assertTrue(list.isFinishing());
    }

    @Test
    public void theSlideMenuRestoresPurchasesByRestartingTheList() {
        DrugsList list = start(DrugsList.class);
        click(list.findViewById(R.id.settings_icon_wrapper));
        assertEquals(View.VISIBLE, list.findViewById(R.id.slide_menu).getVisibility());
        // Restoring purchases finishes this list and starts a fresh DrugsList.
        click(list.findViewById(R.id.restore_purchases));
        assertTrue(list.isFinishing());
        assertEquals(DrugsList.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void longPressOffersEditAndDeleteOnARow() {
        DrugsList list = start(DrugsList.class);
        // performLongClick returns true when the long press is handled. Edit passes the drug's id
        // as _id to AddDrug. A confirmed Delete removes the drug and counts as one edit.
        assertTrue(row(recycler(list), "Dopamine").findViewById(R.id.titlesLayout).performLongClick());
        chooseItem("Edit");
        Intent edit = nextStarted();
        assertEquals(AddDrug.class.getName(), edit.getComponent().getClassName());
        assertEquals(idOf("Dopamine"), edit.getStringExtra("_id"));

        row(recycler(list), "Dopamine").findViewById(R.id.titlesLayout).performLongClick();
        chooseItem("Delete");
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertNull(idOf("Dopamine"));
        assertEquals(1, myFunctions.numEdits(app()));
    }

    @Test
    public void theCollectionsPanelSwitchesToAnotherCollection() {
        DrugsList list = start(DrugsList.class);
        View header = row(recycler(list), "Collections");
        click(header.findViewById(R.id.active_collection));
        assertEquals(View.VISIBLE, header.findViewById(R.id.collections_wrapper).getVisibility());
        LinearLayout names = header.findViewById(R.id.collection_names_wrapper);
        // With ICU and Peds saved, there are two name rows and Peds is the second.
        assertEquals(2, names.getChildCount());
        assertEquals("Peds", ((TextView) names.getChildAt(1).findViewById(R.id.collection_name_view)).getText().toString());

        // Choosing another collection stores it as CURRENT_COLLECTION and finishes the list. A
        // fresh start then shows only that collection's drugs.
        click(names.getChildAt(1));
        assertEquals("Peds", settings().getString("CURRENT_COLLECTION", ""));
        assertTrue(list.isFinishing());
        DrugsList peds = start(DrugsList.class);
        String shown = texts(recycler(peds));
        assertTrue(shown, shown.contains("Ceftriaxone"));
        assertFalse(shown.contains("Dopamine"));
    }

    @Test
    public void switchingAfterMoreThanThreeEditsWarnsToBackUpFirst() {
        // Four edits is over the limit of three. The header's backup message then gets one child,
        // and tapping it opens Backup.
        settings().edit().putInt("number_of_edits", 4).apply();
        DrugsList list = start(DrugsList.class);
        View header = row(recycler(list), "Collections");
        // The header row is fetched again after the adapter rebinds, and only that fresh row is
        // used below.
        recycler(list).getAdapter().notifyDataSetChanged();
        header = row(recycler(list), "Collections");
        assertEquals(1, ((android.view.ViewGroup) header.findViewById(R.id.backup_message)).getChildCount());
        click(header.findViewById(R.id.backup_message));
        assertEquals(Backup.class.getName(), nextStarted().getComponent().getClassName());
        click(header.findViewById(R.id.active_collection));
        click(((LinearLayout) header.findViewById(R.id.collection_names_wrapper)).getChildAt(1));
        // In the switch warning, neutral opens Backup and keeps ICU current. Positive switches the
        // database to Peds and restarts at FirstActivity.
        clickAlert(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Backup.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("ICU", settings().getString("CURRENT_COLLECTION", ""));

        click(((LinearLayout) header.findViewById(R.id.collection_names_wrapper)).getChildAt(1));
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Peds", DatabaseHelper.getInstance(app()).getCollectionName());
        assertEquals(FirstActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void namesWithBracketsAreComparedAsText() {
        // ICU (Adults) is created last and becomes active. Names that start with # or ( get
        // subheaders of that first character.
        collection("ICU (Adults)", dopamine(), drug("#Esmolol", "vial", "100", "mg", "10", "0.5", "1", "mg/kg", "dose", "24"),
                drug("(S)-Ketamine", "vial", "50", "mg", "2", "1", "2", "mg/kg", "dose", "24"));
        DrugsList list = start(DrugsList.class);
        String shown = texts(recycler(list));
        assertTrue(shown, shown.contains("#\n#Esmolol\n") && shown.contains("(\n(S)-Ketamine\n"));
        View header = row(recycler(list), "Collections");
        click(header.findViewById(R.id.active_collection));
        LinearLayout names = header.findViewById(R.id.collection_names_wrapper);
        // With ICU, ICU (Adults) and Peds saved, the active ICU (Adults) is the second row, drawn
        // in the primary color.
        TextView active = names.getChildAt(1).findViewById(R.id.collection_name_view);
        assertEquals("ICU (Adults)", active.getText().toString());
        assertEquals(list.getResources().getColor(R.color.colorPrimary), active.getCurrentTextColor());

        // Delete on the active collection only shows a message. Tapping the active name closes the
        // panel without finishing the list.
        click(names.getChildAt(1).findViewById(R.id.dots));
        chooseItem("Delete");
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("can't delete the currently active"));
        click(names.getChildAt(1));
        assertEquals(View.GONE, header.findViewById(R.id.collections_wrapper).getVisibility());
        assertFalse(list.isFinishing());
    }

    @Test
    public void theCollectionMenuSharesRenamesAndNeverDeletesTheActiveOne() {
        // With selected true the menu actions go through. Row 0 is the active ICU and row 1 is
        // Peds.
        settings().edit().putBoolean("selected", true).apply();
        DrugsList list = start(DrugsList.class);
        View header = row(recycler(list), "Collections");
        LinearLayout names = header.findViewById(R.id.collection_names_wrapper);

        click(names.getChildAt(0).findViewById(R.id.dots));
        chooseItem("Delete");
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("can't delete the currently active"));

        click(names.getChildAt(1).findViewById(R.id.dots));
        // Share/Backup starts a chooser around an application/zip intent whose stream path ends in
        // the collection name plus .infi.
        chooseItem("Share/Backup");
        Intent chooser = nextStarted();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", share.getType());
        assertTrue(((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("Peds.infi"));

        click(names.getChildAt(0).findViewById(R.id.dots));
        // Rename on the active collection opens EditCollection with current_collection set to
        // true.
        chooseItem("Rename");
        Intent rename = nextStarted();
        assertEquals(EditCollection.class.getName(), rename.getComponent().getClassName());
        assertTrue(rename.getBooleanExtra("current_collection", false));

        // Deleting the inactive Peds after confirmation leaves ICU as the only collection.
        click(names.getChildAt(1).findViewById(R.id.dots));
        chooseItem("Delete");
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("ICU"), new Collections().availabeCollectionsNames(app()));
    }
}
