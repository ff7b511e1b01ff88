/*
 * Drives AddDrug as a user would under Robolectric. Each test starts as a returning user with an
 * ICU collection holding Dopamine and a 70 kg weight, and opens the screen with an intent. It
 * fills the General tab through fill and the Notes tab directly, then presses save. It checks the
 * stored Drug, the preference counters and the next started screen. Alerts and toasts are read
 * back through AppFixtures to follow the checks that stop or confirm a save.
 */
package com.dramerex.InfusionsPro;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.github.mthli.knife.KnifeText;

import static com.dramerex.InfusionsPro.AppFixtures.*;
import static org.junit.Assert.*;

/** Adding and editing a drug in AddDrug's General and Notes tabs, as DrugsList opens it. */
@RunWith(RobolectricTestRunner.class)
public class AddDrugTest {

    /**
     * Order matters here. returningUser drops the shared database helper before collection creates
     * and fills the active database, so the drugs land in this test's files.
     */
    @Before
    public void setUp() throws Exception {
        returningUser();
        collection("ICU", dopamine());
        weight(70);
    }

    /**
     * The window is laid out on a tall screen and the main looper drained before anything is read,
     * so views created on layout or by posted work are in place.
     */
    private static AddDrug open(Intent intent) {
        AddDrug add = start(AddDrug.class, intent);
        layout(add.getWindow().getDecorView());
        idle();
        return add;
    }

    /**
     * form and per are child positions in formGroup and perGroup, and strengthUnit and doseUnit
     * are spinner positions, not values. In the first test, form 0, dose unit 3 and per 1 are
     * saved as vial, mg/kg and dose. A form below zero leaves no form chosen.
     */
    private static void fill(AddDrug add, String name, int form, String strength, int strengthUnit, String solvent,
                             String min, String max, int doseUnit, int per) {
        View general = add.firstFragment.getView();
        ((EditText) general.findViewById(R.id.genericName)).setText(name);
        if (form >= 0) ((RadioButton) ((android.widget.RadioGroup) general.findViewById(R.id.formGroup)).getChildAt(form)).setChecked(true);
        ((EditText) general.findViewById(R.id.strength)).setText(strength);
        ((Spinner) general.findViewById(R.id.strength_unit)).setSelection(strengthUnit);
        ((EditText) general.findViewById(R.id.solvent)).setText(solvent);
        ((EditText) general.findViewById(R.id.minDose)).setText(min);
        ((EditText) general.findViewById(R.id.maxDose)).setText(max);
        ((Spinner) general.findViewById(R.id.dose_unit)).setSelection(doseUnit);
        ((RadioButton) ((android.widget.RadioGroup) general.findViewById(R.id.perGroup)).getChildAt(per)).setChecked(true);
        // Drains the looper so that any work the field changes post has run before save is
        // pressed.
        idle();
    }

    private static void save(AddDrug add) {
        click(add.findViewById(R.id.save));
    }

    /**
     * Joins every visible text of the latest dialog with newlines, so the tests match with
     * contains rather than equals.
     */
    private static String alertText() {
        return texts(latestDialog().getWindow().getDecorView());
    }

    /**
     * A free user is warned of the remaining free custom drugs before AddDrug starts. After the
     * save, DrugsList starts again and getFreeNewDrugs reads 1.
     */
    @Test
    public void aNewDrugWithImportantNotesIsListedAndItsNotesOpenWithAStar() {
        DrugsList list = start(DrugsList.class);
        click(list.findViewById(R.id.add_drug));
        assertTrue(alertText().contains("Only 7 free custom drugs are still available"));
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        Intent intent = nextStarted();
        assertEquals(AddDrug.class.getName(), intent.getComponent().getClassName());

        AddDrug add = open(intent);
        // The lowercase name is looked up below as "#Esmolol", so the save is expected to store
        // custom drugs under that prefixed, capitalised name.
        fill(add, "esmolol", 0, "100", 1, "10", "0.5", "1", 3, 1);
        View notes = add.secondFragment.getView();
        ((KnifeText) notes.findViewById(R.id.knife)).setText("Give slowly");
        ((CheckBox) notes.findViewById(R.id.important)).setChecked(true);
        save(add);

        assertEquals(DrugsList.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(add.isFinishing());
        assertEquals(1, (int) myFunctions.getFreeNewDrugs(app()));
        String id = idOf("#Esmolol");
        Drug saved = DatabaseHelper.getInstance(app()).view_drug(id);
        assertEquals("vial", saved.getDoseForm());
        assertEquals("dose", saved.getPerTime());
        assertEquals("mg/kg", saved.getDoseUnit());
        // "2" is what AddDrugFragment_2.save writes for a ticked box.
        assertEquals("2", saved.getNotesImportance());

        list = start(DrugsList.class);
        assertTrue(texts(list.findViewById(R.id.recycler)).contains("#Esmolol"));
        // The round trip ends in the calculator, where the plain note shows, its panel is visible
        // and the star is drawn from ic_star_black_24dp.
        list.show_drug(id);
        idle();
        View calc = list.findViewById(R.id.frags_container);
        assertEquals("Give slowly", ((TextView) calc.findViewById(R.id.knife)).getText().toString().trim());
        assertEquals(View.VISIBLE, ((View) calc.findViewById(R.id.knife).getParent()).getVisibility());
        android.widget.ImageView star = calc.findViewById(R.id.notes_icon);
        assertEquals(R.drawable.ic_star_black_24dp, org.robolectric.Shadows.shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    /**
     * The fields load from the stored Dopamine, with the ampule form and per-minute radio buttons
     * checked.
     */
    @Test
    public void editingADrugKeepsItsFormAndNotesAndCountsTheEdit() {
        String id = idOf("Dopamine");
        AddDrug add = open(new Intent(app(), AddDrug.class).putExtra("_id", id));
        View general = add.firstFragment.getView();
        assertEquals("Dopamine", ((EditText) general.findViewById(R.id.genericName)).getText().toString());
        assertTrue(((RadioButton) general.findViewById(R.id.form_ampule)).isChecked());
        assertTrue(((RadioButton) general.findViewById(R.id.per_min)).isChecked());
        ((EditText) general.findViewById(R.id.minDose)).setText("3");
        save(add);
        assertEquals("mcg/kg strength asks first", true, alertText().contains("Sure you want to add a drug with 'mg' strength unit and a dose of 'mcg/kg' unit ?"));
        clickAlert(DialogInterface.BUTTON_POSITIVE);

        Drug saved = DatabaseHelper.getInstance(app()).view_drug(id);
        assertEquals(3, saved.getMinDose(), 0);
        assertEquals("ampule", saved.getDoseForm());
        // One edit is counted since the last backup, and getFreeEdits also reads 1.
        assertEquals(1, myFunctions.numEdits(app()));
        assertEquals(1, (int) myFunctions.getFreeEdits(app()));
        // After an edit, the next screen is asked to show the same drug again by its _id.
        Intent back = nextStarted();
        assertTrue(back.getBooleanExtra("show_drug", false));
        assertEquals(id, back.getStringExtra("_id"));

        // The stored drug is overwritten with Amikacin's values, an increment of 1 and an
        // important italic note. The second pass then checks that a notes-only save keeps them.
        DatabaseHelper.getInstance(app()).update_drug(new java.util.HashMap<String, String>() {{
            putAll(amikacin());
            put("INC_DOSE", "1");
            put("NOTES", "<i>Old note</i>");
            put("NOTES_IMPORTANCE", "2");
        }}, id);
        // The edit_notes extra opens the pager on page 1, the Notes tab. The HTML note loads as
        // plain text, with the box ticked from importance "2".
        add = open(new Intent(app(), AddDrug.class).putExtra("_id", id).putExtra("edit_notes", "yes"));
        assertEquals(1, add.mViewPager.getCurrentItem());
        View notes = add.secondFragment.getView();
        assertEquals("Old note", ((KnifeText) notes.findViewById(R.id.knife)).getText().toString().trim());
        assertTrue(((CheckBox) notes.findViewById(R.id.important)).isChecked());
        ((CheckBox) notes.findViewById(R.id.important)).setChecked(false);
        // Unticking stores "1", while the increment and vial form written above survive the save;
        // no confirmation is clicked before they are read.
        save(add);
        assertEquals("1", DatabaseHelper.getInstance(app()).view_drug(id).getNotesImportance());
        assertEquals(1, DatabaseHelper.getInstance(app()).view_drug(id).getIncDose(), 0);
        assertEquals("vial", DatabaseHelper.getInstance(app()).view_drug(id).getDoseForm());
    }

    /**
     * Each save with one bad field is refused, in this order: no form, an unparsable minimum, max
     * below min, a unit clash, and an oversized increment. The alert text shows strength position
     * 5 as iu and dose position 3 as mg/kg.
     */
    @Test
    public void theChecksStopASaveWithAMessage() {
        AddDrug add = open(new Intent(app(), AddDrug.class));
        fill(add, "Heparin", -1, "5000", 5, "5", "10", "20", 11, 4);
        save(add);
        assertEquals("A drug form must be chosen.", ShadowToast.getTextOfLatestToast());

        fill(add, "Heparin", 0, "5000", 5, "5", ".", "20", 11, 4);
        save(add);
        assertEquals("Please Enter A Valid Number", ShadowToast.getTextOfLatestToast());

        fill(add, "Heparin", 0, "5000", 5, "5", "20", "10", 11, 4);
        save(add);
        assertTrue(alertText().contains("Max dose can't be less than min dose."));

        fill(add, "Heparin", 0, "5000", 5, "5", "10", "20", 3, 4);
        save(add);
        assertTrue(alertText().contains("'iu' drug can't be used with 'mg/kg' dose unit."));

        fill(add, "Heparin", 0, "5000", 5, "5", "10", "20", 11, 4);
        // The fields that the override menu sets are written directly. An increment of 15 with a
        // 10 to 20 range draws the increment alert.
        add.new_increment = "15";
        add.edited_increment = true;
        save(add);
        assertTrue(alertText().contains("Increment value can't be higher"));
        // The alert holds the save, and nothing is stored until its negative button is clicked.
        // The drug is then saved with an increment of 1, not 15.
        assertNull(idOf("#Heparin"));
        clickAlert(DialogInterface.BUTTON_NEGATIVE);
        Drug saved = DatabaseHelper.getInstance(app()).view_drug(idOf("#Heparin"));
        assertEquals(1, saved.getIncDose(), 0);
    }

    @Test
    public void backAsksBeforeDiscardingAndTheMenuOverridesTheIncrement() {
        AddDrug add = open(new Intent(app(), AddDrug.class));
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) add.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.override_increment));
        // The override dialog's input of 2 replaces the increment, and Heparin is saved with 2.
        menu.performIdentifierAction(R.id.override_increment, 0);
        ((EditText) latestDialog().findViewById(R.id.editTextDialogUserInput)).setText("2");
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        fill(add, "Heparin", 0, "5000", 5, "5", "10", "20", 11, 4);
        save(add);
        assertEquals(2, DatabaseHelper.getInstance(app()).view_drug(idOf("#Heparin")).getIncDose(), 0);
        add = open(new Intent(app(), AddDrug.class));
        ((android.support.v7.widget.Toolbar) add.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.override_increment, 0);
        ((EditText) latestDialog().findViewById(R.id.editTextDialogUserInput)).setText(".");
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        fill(add, "Enoxaparin", 0, "5000", 5, "5", "10", "20", 11, 4);
        save(add);
        assertEquals(1, DatabaseHelper.getInstance(app()).view_drug(idOf("#Enoxaparin")).getIncDose(), 0);

        add = open(new Intent(app(), AddDrug.class));
        // On the Notes page, the toolbar's home button goes back to page 0 instead of leaving.
        // Only back, after its confirmation, finishes the screen.
        add.mViewPager.setCurrentItem(1);
        org.robolectric.Shadows.shadowOf(add).clickMenuItem(android.R.id.home);
        assertEquals(0, add.mViewPager.getCurrentItem());
        assertFalse(add.isFinishing());
        add.onBackPressed();
        assertTrue(alertText().contains("Are you sure you want to go back without saving ?"));
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertTrue(add.isFinishing());
    }
}
