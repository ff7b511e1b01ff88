/*
 * Exercises the calculator DrugsList shows for a drug, with a 70 kg weight. The collection holds
 * Dopamine (200 mg in 5 mL, 2 to 20 mcg/kg/min) and Amikacin with an important bold note. Each
 * test opens a drug through show_drug and types into the calculator through AppFixtures, which
 * drains the looper after each change. It compares the displayed texts, so the expected arithmetic
 * is fixed here. Other tests cover saved inputs, override dialogs, the range colour, notes, edit
 * limits, the drops test and the first-run prompts.
 */
package com.dramerex.InfusionsPro;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import static com.dramerex.InfusionsPro.AppFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The drug calculator in the list, its notes and the drops test. 70 kg throughout. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {
    /**
     * Kept so that leaveAndReturn can drive the same list through its lifecycle.
     */
    private ActivityController<DrugsList> screen;
    private DrugsList list;

    @Before
    public void setUp() throws Exception {
        returningUser();
        HashMap<String, String> noted = amikacin();
        noted.put("NOTES", "<b>Check levels</b>");
        noted.put("NOTES_IMPORTANCE", "2");
        collection("ICU", dopamine(), noted);
        weight(70);
        screen = Robolectric.buildActivity(DrugsList.class).setup();
        list = screen.get();
        idle();
    }

    /** The list goes to the background (another screen or app) and comes back. */
    private void leaveAndReturn() {
        // Pause through resume stands for leaving the screen and coming back.
        screen.pause().stop().restart().start().resume();
        idle();
    }

    private View open(String name) {
        // The returned container is where the tests look up the calculator's fields.
        list.show_drug(idOf(name));
        idle();
        return list.findViewById(R.id.frags_container);
    }



    @Test
    public void continuousInfusionOfAmpulesDilutedOver24Hours() {
        View calc = open("Dopamine");
        assertEquals("Dose Range: 2 - 20 mcg/kg/min", text(calc, R.id.dose_range_title) + " " + text(calc, R.id.dose_range));
        type(calc, R.id.dose, "4");
        type(calc, R.id.ampules, "1");
        type(calc, R.id.dilution, "50");
        assertEquals("Dilute 1 ampules of Dopamine up to 50 mL of a diluent", text(calc, R.id.result));
        assertEquals("Final concentration: 4mg/mL", text(calc, R.id.final_conc));
        // 4 mcg/kg/min × 70 kg = 280 mcg/min = 16.8 mg/hour. One 200 mg ampule in 50 mL is 4
        // mg/mL, so 16.8 / 4 = 4.2 mL/hour.
        assertEquals("Infusion rate: 4.2 mL/hour", text(calc, R.id.infusion_result));
        // 4.2 mL/hour is 0.07 mL/min, so 0.7 drops/min means 10 drops per mL, and 60 / 0.7 ≈ 85.7
        // seconds per drop.
        assertEquals("0.7 Drop/min", text(calc, R.id.minute_drops_text));
        assertEquals("1 drop/85.7 sec", text(calc, R.id.seconds_drops_text));
        ((android.widget.Spinner) calc.findViewById(R.id.drops_spinner)).setSelection(3);
        idle();
        // Spinner position 3 turns 0.07 mL/min into 4.2 drops/min, that is 60 drops per mL, and
        // the choice is kept in DROPS_DPM.
        assertEquals("4.2 Drop/min", text(calc, R.id.minute_drops_text));
        assertEquals(3, settings().getInt("DROPS_DPM", 0));
    }

    @Test
    public void continuousRulesWithoutDilutionInTheStrengthUnitAndTheirErrors() {
        View calc = open("Dopamine");
        type(calc, R.id.dose, "4");
        // Undiluted, a day's dose is 16.8 mg/hour × 24 = 403.2 mg. At 40 mg/mL that is 10.08 mL,
        // shown as 10.1, and 16.8 / 40 = 0.42 mL/hour.
        assertEquals("Infuse 10.1 mL Dopamine non-diluted over 24 hours", text(calc, R.id.result));
        assertEquals("Infusion rate: 0.4 mL/hour", text(calc, R.id.infusion_result));
        leaveAndReturn();
        int[] calculations = {0};
        // After the return, the counting executor checks that one dose change starts exactly one
        // background calculation.
        ShadowPausedAsyncTask.overrideExecutor(task -> { calculations[0]++; task.run(); });
        type(calc, R.id.dose, "5");
        assertEquals(1, calculations[0]);
        type(calc, R.id.dose, "4");

        // 20 ampules are 20 × 5 = 100 mL of drug, more than the 50 mL dilution, so the result
        // shows an error.
        type(calc, R.id.ampules, "20");
        type(calc, R.id.dilution, "50");
        assertEquals("Dilution can't be less than total volume of the drug itself ( 100 mL )", text(calc, R.id.result));

        // The trigger switches the amount field from ampules to mg and stores ampules_mode as
        // false.
        click(calc.findViewById(R.id.ampules_trigger));
        assertEquals("mg", text(calc, R.id.ampules_title));
        assertFalse(settings().getBoolean("ampules_mode", true));
        type(calc, R.id.ampules, "100");
        // 100 mg at 40 mg/mL is 2.5 mL. In 50 mL that is 2 mg/mL, so 16.8 / 2 = 8.4 mL/hour.
        assertEquals("Withdraw 100 mg ( 2.5 mL ) of Dopamine then dilute up to 50 mL of a diluent", text(calc, R.id.result));
        assertEquals("Infusion rate: 8.4 mL/hour", text(calc, R.id.infusion_result));
        // 4000 mg is again 100 mL, which gives this mode's differently worded error.
        type(calc, R.id.ampules, "4000");
        assertEquals("Dilution is less than the drug itself (100 mL)", text(calc, R.id.result));
    }

    @Test
    public void bolusDilutedAndGivenOverADurationInHoursOrMinutes() {
        // For a bolus the fields are retitled: the amount field holds the dilution and the
        // dilution field the duration.
        View calc = open("Amikacin");
        assertEquals("Dilution", text(calc, R.id.ampules_title));
        assertEquals("Duration", text(calc, R.id.dilution_title));
        type(calc, R.id.dose, "15");
        // 15 mg/kg × 70 kg = 1050 mg, and at 500 mg in 2 mL (250 mg/mL) that is 4.2 mL. Over 2
        // hours this gives 2.1 mL/hour.
        assertEquals("Infuse 4.2 mL (non-diluted)", text(calc, R.id.result));
        type(calc, R.id.dilution, "2");
        assertEquals("Infuse 4.2 mL of Amikacin over 2 hours", text(calc, R.id.result));
        assertEquals("Infusion rate: 2.1 mL/hour", text(calc, R.id.infusion_result));

        type(calc, R.id.ampules, "100");
        // 1050 mg in 100 mL is 10.5 mg/mL, and 100 mL over 2 hours is 50 mL/hour.
        assertEquals("Dilute 4.2 mL of Amikacin up to 100 mL of a diluent", text(calc, R.id.result));
        assertEquals("Final concentration: 10.5mg/mL", text(calc, R.id.final_conc));
        assertEquals("Infusion rate: 50 mL/hour", text(calc, R.id.infusion_result));

        // Clicking the duration title switches it to minutes: 100 mL over 30 minutes is 200
        // mL/hour. At the default 10 drops per mL that is 3.33 mL/min × 10 = 33.3 drops/min.
        click(calc.findViewById(R.id.dilution_title));
        assertEquals("minutes", text(calc, R.id.dilution_subtitle));
        type(calc, R.id.dilution, "30");
        assertEquals("Infusion rate: 200 mL/hour", text(calc, R.id.infusion_result));
        assertEquals("33.3 Drops/min", text(calc, R.id.minute_drops_text));

        // A dilution of 3 mL is below the 4.2 mL of drug, so the result shows an error.
        type(calc, R.id.ampules, "3");
        assertEquals("Dilution can't be less than total volume of the drug itself ( 4.2 mL )", text(calc, R.id.result));

        // For a bolus, the infusion rate cannot be edited and only a toast is shown.
        click(calc.findViewById(R.id.infusion_wrapper));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Calculation based on 'Infusion rate' is only available"));
    }

    @Test
    public void inputsAreSavedAndRestoredPerDrug() {
        // Typed values, including the minutes unit, come back when the drug is reopened after
        // back, and the rate is computed again from them.
        View calc = open("Amikacin");
        type(calc, R.id.dose, "15");
        type(calc, R.id.ampules, "100");
        click(calc.findViewById(R.id.dilution_title));
        type(calc, R.id.dilution, "30");
        list.onBackPressed();

        calc = open("Amikacin");
        assertEquals("15", text(calc, R.id.dose));
        assertEquals("100", text(calc, R.id.ampules));
        assertEquals("30", text(calc, R.id.dilution));
        assertEquals("minutes", text(calc, R.id.dilution_subtitle));
        assertEquals("Infusion rate: 200 mL/hour", text(calc, R.id.infusion_result));
    }

    @Test
    public void rateAndConcentrationOverridesWorkBackToTheInputs() {
        View calc = open("Dopamine");
        type(calc, R.id.dose, "4");
        type(calc, R.id.ampules, "1");
        type(calc, R.id.dilution, "50");

        // The rate dialog starts at the current 4.2. Doubling it to 8.4 works back to a dose of 8,
        // and an empty entry leaves the dose unchanged.
        click(calc.findViewById(R.id.infusion_wrapper));
        EditText rate = latestDialog().findViewById(R.id.editTextDialogUserInput);
        assertEquals("4.2", rate.getText().toString());
        rate.setText("8.4");
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals("8", text(calc, R.id.dose));
        assertEquals("Infusion rate: 8.4 mL/hour", text(calc, R.id.infusion_result));
        click(calc.findViewById(R.id.infusion_wrapper));
        ((EditText) latestDialog().findViewById(R.id.editTextDialogUserInput)).setText("");
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals("8", text(calc, R.id.dose));

        // A "." concentration is ignored. A concentration of 2 mg/mL switches the amount to mg and
        // sets 2 × 50 mL = 100 mg.
        click(calc.findViewById(R.id.edit_conc));
        ((EditText) latestDialog().findViewById(R.id.editTextDialogUserInput)).setText(".");
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", text(calc, R.id.ampules));
        click(calc.findViewById(R.id.edit_conc));
        EditText conc = latestDialog().findViewById(R.id.editTextDialogUserInput);
        assertEquals("4", conc.getText().toString());
        conc.setText("2");
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals("mg", text(calc, R.id.ampules_title));
        assertEquals("100", text(calc, R.id.ampules));
        assertEquals("Final concentration: 2mg/mL", text(calc, R.id.final_conc));
    }

    @Test
    public void aDoseOutsideTheRangeTurnsTheRangeRed() {
        View calc = open("Dopamine");
        // 25 lies above the 2 to 20 range and 10 inside it.
        type(calc, R.id.dose, "25");
        assertEquals(list.getResources().getColor(R.color.red), ((TextView) calc.findViewById(R.id.dose_range)).getCurrentTextColor());
        type(calc, R.id.dose, "10");
        assertEquals(list.getResources().getColor(R.color.colorPrimary), ((TextView) calc.findViewById(R.id.dose_range)).getCurrentTextColor());
    }

    @Test
    public void tooltipsFollowTheCountOfCalculations() {
        // With one calculation counted, opening a drug shows a tooltip, and dismissing it raises
        // the count to 2.
        settings().edit().putInt("number_of_calcs", 1).apply();
        open("Dopamine");
        PopupWindow tooltip = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(tooltip.isShowing());
        tooltip.dismiss();
        assertEquals(2, settings().getInt("number_of_calcs", 0));
    }

    @Test
    public void freeUsersGetALimitedNumberOfEdits() {
        View calc = open("Dopamine");
        click(calc.findViewById(R.id.edit_drug));
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("Only 7 free drugs edits"));
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        Intent edit = nextStarted();
        assertEquals(AddDrug.class.getName(), edit.getComponent().getClassName());

        // At 7 used edits, the edit button opens the "buy" fragment instead of the warning dialog.
        settings().edit().putInt("free_number_of_edits", 7).apply();
        click(calc.findViewById(R.id.edit_drug));
        assertNotNull(list.getSupportFragmentManager().findFragmentByTag("buy"));
    }

    @Test
    public void importantNotesOpenWithAStarAndOthersOfferToAddNotes() {
        // Amikacin's note is important, so it opens shown, with its HTML as plain text.
        // notes_toggle hides it, and add_note starts AddDrug on the notes of this drug.
        View calc = open("Amikacin");
        assertEquals(View.VISIBLE, calc.findViewById(R.id.notes_wrapper).findViewById(R.id.notes_wrapper).getVisibility());
        assertEquals("Check levels", text(calc, R.id.knife));
        assertEquals(0.3f, calc.findViewById(R.id.notes_icon).getAlpha(), 0.001);
        click(calc.findViewById(R.id.notes_toggle));
        assertEquals(View.GONE, ((View) calc.findViewById(R.id.knife).getParent()).getVisibility());
        click(calc.findViewById(R.id.add_note));
        Intent edit = nextStarted();
        assertEquals("yes", edit.getStringExtra("edit_notes"));
        assertEquals(idOf("Amikacin"), edit.getStringExtra("_id"));

        list.onBackPressed();
        // Dopamine has no notes, so its button reads Add Notes and the notes panel stays hidden.
        calc = open("Dopamine");
        assertEquals("Add Notes", text(calc, R.id.add_note));
        assertEquals(View.GONE, ((View) calc.findViewById(R.id.knife).getParent()).getVisibility());
    }

    @Test
    public void theDropsTestComparesTheTappedRhythmWithTheTarget() {
        View calc = open("Dopamine");
        type(calc, R.id.dose, "4");
        type(calc, R.id.ampules, "1");
        type(calc, R.id.dilution, "50");
        ((android.widget.Spinner) calc.findViewById(R.id.drops_spinner)).setSelection(3);
        idle();
        click(calc.findViewById(R.id.test_drops));
        testDropsDialog drops = (testDropsDialog) list.getSupportFragmentManager().findFragmentByTag("likeDialog");
        View dialog = drops.getView();
        // At 60 drops per mL the target is 4.2 drops/min, one drop every 60 / 4.2 ≈ 14.3 seconds.
        assertEquals("1 drop every 14.3 seconds (4.2 drops/min)", ((TextView) dialog.findViewById(R.id.target_rate)).getText().toString());

        // The first tap only starts timing. Each later tap measures from initial_time, which is
        // set back by hand: 14.3 s is near the target, 20 s is too slow and 5 s too fast.
        dialog.findViewById(R.id.click).performClick();
        assertEquals("Press again to measure time interval.", ((TextView) dialog.findViewById(R.id.current_rate)).getText().toString());
        drops.initial_time = System.currentTimeMillis() - 14300;
        dialog.findViewById(R.id.click).performClick();
        assertEquals("Your timing is almost Perfect!", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        drops.initial_time = System.currentTimeMillis() - 20000;
        dialog.findViewById(R.id.click).performClick();
        assertEquals("Make your rate faster", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        drops.initial_time = System.currentTimeMillis() - 5000;
        dialog.findViewById(R.id.click).performClick();
        assertEquals("Make your rate slower", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
    }

    /**
     * Searches the decor from its last child, so the most recently added prompt is found.
     */
    private View prompt() {
        android.view.ViewGroup decor = (android.view.ViewGroup) list.getWindow().getDecorView();
        for (int i = decor.getChildCount() - 1; i >= 0; i--)
            if (decor.getChildAt(i).getClass().getName().contains("MaterialTapTargetPrompt")) return decor.getChildAt(i);
        return null;
    }

    /**
     * A touch at (1, 1) lands outside the prompt's target. A second of looper time lets the
     * dismissal and the next prompt run.
     */
    private void tapOutside(View prompt) {
        prompt.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /**
     * TUT_CALC stays set after the first prompt and is cleared after the second, when the
     * calculation count reaches 1.
     */
    @Test
    public void theFirstCalculationIsIntroducedByTwoPromptsThenTheTooltipsStart() {
        settings().edit().putBoolean("TUT_CALC", true).putInt("number_of_calcs", 0).apply();
        open("Dopamine");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        tapOutside(prompt());
        assertTrue(settings().getBoolean("TUT_CALC", false));
        tapOutside(prompt());
        assertFalse(settings().getBoolean("TUT_CALC", true));
        assertEquals(1, settings().getInt("number_of_calcs", 0));
    }
}
