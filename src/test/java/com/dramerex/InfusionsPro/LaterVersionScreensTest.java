/*
 * Starts DrugActivity and Unlocked_celebration with the extras they read, and checks
 * DrugActivity's texts against the calculator in DrugsList. drugActivity opens a drug by its
 * stored _id, turns dilution on and picks drops entry 3. calculator opens the same drug inside
 * DrugsList with the same drops entry, so both screens get the same inputs. setUp saves one ICU
 * collection with Dopamine and Amikacin and a 70 kg weight.
 */
package com.dramerex.InfusionsPro;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;

import static com.dramerex.InfusionsPro.AppFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The later version's screens: DrugActivity and Unlocked_celebration, started as they expect. */
@RunWith(RobolectricTestRunner.class)
public class LaterVersionScreensTest {

    @Before
    public void setUp() throws Exception {
        returningUser();
        collection("ICU", dopamine(), amikacin());
        weight(70);
    }



    private static DrugActivity drugActivity(String name) {
        DrugActivity screen = start(DrugActivity.class, new Intent(app(), DrugActivity.class).putExtra("_id", idOf(name)));
        ((ToggleButton) screen.findViewById(R.id.toggle_dilution_switch)).setChecked(true);
        ((Spinner) screen.findViewById(R.id.drops_spinner)).setSelection(3);
        // Pending main-looper work runs here so the toggle and spinner changes apply before the
        // screen is returned.
        idle();
        return screen;
    }

    private static View calculator(DrugsList list, String name) {
        list.show_drug(idOf(name));
        idle();
        // The calculator's fields are searched inside the list's fragment container, not the whole
        // screen.
        View calc = list.findViewById(R.id.frags_container);
        ((Spinner) calc.findViewById(R.id.drops_spinner)).setSelection(3);
        idle();
        return calc;
    }

    @Test
    public void drugActivityAgreesWithTheListsCalculator() {
        DrugActivity screen = drugActivity("Dopamine");
        View root = screen.getWindow().getDecorView();
        assertEquals("Dopamine", text(root, R.id.genericName));
        assertEquals("Weight : 70 kg", text(root, R.id.weight_title));
        // DrugActivity takes secondEditText and thirdEditText where the calculator takes ampules
        // and dilution.
        type(root, R.id.dose, "4");
        type(root, R.id.secondEditText, "1");
        type(root, R.id.thirdEditText, "50");
        View calc = calculator(start(DrugsList.class), "Dopamine");
        type(calc, R.id.dose, "4");
        type(calc, R.id.ampules, "1");
        type(calc, R.id.dilution, "50");
        // One 200 mg ampule in 50 mL is 4 mg/mL. The 4.2 mL/hr matches 4 mcg/kg/min for 70 kg,
        // which is 16.8 mg an hour. DrugActivity shows the short form, while the calculator adds
        // labels.
        assertEquals("4.2 mL/hr", text(root, R.id.infusion_result));
        assertEquals("Infusion rate: 4.2 mL/hour", text(calc, R.id.infusion_result));
        assertEquals("4mg/mL", text(root, R.id.final_conc));
        assertEquals("Final concentration: 4mg/mL", text(calc, R.id.final_conc));
        assertEquals("1 drop/14.3 sec", text(root, R.id.seconds_drops_text));
        assertEquals(text(calc, R.id.seconds_drops_text), text(root, R.id.seconds_drops_text));
        // A blank or a lone dot entered as the rate is ignored, and the dose stays 4.
        for (String rate : new String[]{"", "."}) {
            click(root.findViewById(R.id.infusion_result));
            ((EditText) latestDialog().findViewById(R.id.editTextDialogUserInput)).setText(rate);
            clickAlert(android.content.DialogInterface.BUTTON_POSITIVE);
            assertEquals("4", text(root, R.id.dose));
        }

        screen = drugActivity("Amikacin");
        root = screen.getWindow().getDecorView();
        ((Spinner) root.findViewById(R.id.third_field_spinner)).setSelection(1);
        type(root, R.id.dose, "15");
        type(root, R.id.secondEditText, "100");
        type(root, R.id.thirdEditText, "30");
        calc = calculator(start(DrugsList.class), "Amikacin");
        type(calc, R.id.dose, "15");
        type(calc, R.id.ampules, "100");
        assertEquals("minutes", text(calc, R.id.dilution_subtitle));
        type(calc, R.id.dilution, "30");
        // 15 mg/kg for 70 kg is 1050 mg, which is 10.5 mg/mL in 100 mL. 100 mL over 30 minutes
        // runs at 200 mL/hr.
        assertEquals("200 mL/hr", text(root, R.id.infusion_result));
        assertEquals("Infusion rate: 200 mL/hour", text(calc, R.id.infusion_result));
        assertEquals("10.5mg/mL", text(root, R.id.final_conc));
        assertEquals("Final concentration: 10.5mg/mL", text(calc, R.id.final_conc));
        assertTrue(text(root, R.id.result), text(root, R.id.result).startsWith("Dilute 4.2 mL of Amikacin up to 100 mL"));
    }

    @Test
    public void drugActivitysNotesShowNotesAddedWhileItWasAway() {
        // A controller is kept so the same activity can be stopped and restarted.
        ActivityController<DrugActivity> screen = Robolectric.buildActivity(DrugActivity.class,
                new Intent(app(), DrugActivity.class).putExtra("_id", idOf("Dopamine"))).setup();
        idle();
        View root = screen.get().getWindow().getDecorView();
        assertEquals("Add Notes", text(root, R.id.add_note));
        HashMap<String, String> noted = dopamine();
        noted.put("NOTES", "Titrate slowly");
        // Notes saved while the activity is stopped show after restart: the button reads Edit
        // Notes and the empty-note view is hidden.
        DatabaseHelper.getInstance(app()).update_drug(noted, idOf("Dopamine"));
        screen.pause().stop().restart().start().resume();
        idle();
        assertEquals("Edit Notes", text(root, R.id.add_note));
        assertEquals(View.GONE, root.findViewById(R.id.no_note).getVisibility());
    }

    @Test
    public void drugActivitysWeightBarOpensTheWeightDialog() {
        DrugActivity screen = drugActivity("Dopamine");
        // The weight bar hands over to DrugsList, and the list started with that intent shows its
        // weight dialog.
        click(screen.findViewById(R.id.weight_layout));
        Intent intent = nextStarted();
        DrugsList list = start(DrugsList.class, intent);
        DialogFragment weight = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("weightDialog");
        assertTrue(weight != null && weight.getDialog().isShowing());
    }

    @Test
    public void theCelebrationPlaysThenOpensTheListAndStaysUnpaidWithoutAStore() {
        Unlocked_celebration celebration = start(Unlocked_celebration.class);
        // 2.5 seconds of main-looper time lets the celebration finish and open the list. done
        // stays false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(DrugsList.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(celebration.isFinishing());
        assertFalse(settings().getBoolean("done", false));
    }
}
