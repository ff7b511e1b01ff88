/*
 * Robolectric tests for the weight dialog that DrugsList shows on start. Each test fills fields,
 * clicks set, and checks the application's weight bundle, the saved settings, the list's weight
 * bar and toasts. setUp creates fixtures, starts the activity and idles the main looper before
 * taking the dialog's view, which enter() and the tests then act on. Reopening the dialog needs
 * the same steps in order: settle, then fetch the view again.
 */
package com.dramerex.InfusionsPro;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.dramerex.InfusionsPro.AppFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The weight dialog that DrugsList opens while no weight is set. */
@RunWith(RobolectricTestRunner.class)
public class WeightDialogTest {
    private DrugsList list;
    /**
     * Set in setUp and fetched again whenever the dialog is reopened; enter() writes into it.
     */
    private View dialog;

    @Before
    public void setUp() throws Exception {
        returningUser();
        collection("ICU", dopamine());
        list = start(DrugsList.class);
        settle();
        dialog = list.weight_dialog.getView();
    }

    /** Lets the dialog finish opening (it asks for the keyboard after 200 ms), as a user would. */
    private static void settle() {
        // idleFor runs everything posted to the main looper within 300 ms of virtual time, which
        // covers the 200 ms delay with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void enter(int field, String value) {
        ((EditText) dialog.findViewById(field)).setText(value);
    }

    private Bundle weight() {
        // Null until a valid weight is set, which the refusal tests assert.
        return ((AnalyticsApplication) app()).getWeight_bundle();
    }

    private String weightBar() {
        return ((TextView) list.findViewById(R.id.weight_title)).getText().toString();
    }

    @Test
    public void aWeightInKilogramsOrPoundsIsSetAndShownOnTheList() {
        enter(R.id.weight, "80");
        click(dialog.findViewById(R.id.setWeight));
        // The bundle holds the double 80, settings keep its string "80.0", and the bar drops the
        // decimal.
        assertEquals(80, weight().getDouble("WEIGHT"), 0);
        assertEquals("80.0", settings().getString("WEIGHT", ""));
        assertEquals("Weight : 80 kg", weightBar());
        // A valid weight closes the dialog.
        assertFalse(list.weight_dialog.isAdded());

        click(list.findViewById(R.id.weight_layout));
        settle();
        // After reopening, the view is fetched again so the checks reach the one now shown, which
        // is prefilled with the earlier 80.
        dialog = list.weight_dialog.getView();
        assertEquals("80", ((EditText) dialog.findViewById(R.id.weight)).getText().toString());
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(1);
        enter(R.id.weight, "150");
        click(dialog.findViewById(R.id.setWeight));
        // Spinner entry 1 is saved as unit 1 and shown as pound on the bar.
        assertEquals(1, weight().getInt("WEIGHT_UNIT"));
        assertEquals("Weight : 150 pound", weightBar());
    }

    @Test
    public void emptyOrDotWeightsAreRefused() {
        // An empty field gets an inline error on the EditText, while "." gets past that check and
        // ends in a toast; neither stores a bundle.
        click(dialog.findViewById(R.id.setWeight));
        assertEquals("Please enter your patient's weight.", ((EditText) dialog.findViewById(R.id.weight)).getError().toString());
        assertNull(weight());
        enter(R.id.weight, ".");
        click(dialog.findViewById(R.id.setWeight));
        assertEquals("Please Enter A Valid Number", ShadowToast.getTextOfLatestToast());
        assertNull(weight());
    }

    @Test
    public void idealBodyWeightTakesAHeightAboveTheLimitAndAGender() {
        ((Switch) dialog.findViewById(R.id.ibwSwitch)).setChecked(true);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.height_layout).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.weight_layout).getVisibility());
        // The switch state is saved at once, before any weight is set.
        assertTrue(settings().getBoolean("IBW", false));

        enter(R.id.height, ".");
        click(dialog.findViewById(R.id.setWeight));
        assertEquals("Please Enter A Valid Number", ShadowToast.getTextOfLatestToast());
        enter(R.id.height, "150");
        click(dialog.findViewById(R.id.setWeight));
        // 150 cm is under the 152.4 cm limit, which is 60 inches; the inch limit is then checked
        // with 59 after the height spinner moves to entry 1.
        assertEquals("Height should be more than 152.4 cm.", ShadowToast.getTextOfLatestToast());
        ((Spinner) dialog.findViewById(R.id.height_spinner)).setSelection(1);
        enter(R.id.height, "59");
        click(dialog.findViewById(R.id.setWeight));
        assertEquals("Height should be more than 60 inches.", ShadowToast.getTextOfLatestToast());
        assertNull(weight());

        ((Spinner) dialog.findViewById(R.id.height_spinner)).setSelection(0);
        enter(R.id.height, "170");
        ((RadioButton) dialog.findViewById(R.id.female)).setChecked(true);
        click(dialog.findViewById(R.id.setWeight));
        assertEquals("Female", weight().getString("GENDER"));
        // With the height spinner back on entry 0 (cm), the bar shows the female IBW together with
        // the height that was typed.
        assertEquals("IBW : 61.4 KG (170 cm)", weightBar());
        // A newly started DrugsList shows the same text, so the bar is rebuilt from what was kept
        // rather than from the dialog.
        list = start(DrugsList.class);
        assertEquals("IBW : 61.4 KG (170 cm)", weightBar());
    }
}
