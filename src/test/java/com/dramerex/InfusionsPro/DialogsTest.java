/*
 * Robolectric tests of the dialogs DrugsList shows: the buy dialog once free limits are reached,
 * the rate dialog after a weight is entered, and the reset-or-continue alert on return from the
 * background. Each test starts with an active ICU collection holding Dopamine and a weight of 70.
 * Dialog fragments are looked up by tag in the support fragment manager, and the main looper is
 * idled so their views exist before they are read.
 */
package com.dramerex.InfusionsPro;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static com.dramerex.InfusionsPro.AppFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The buy dialog and free limits, the rate dialog and the return from the background. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Before
    public void setUp() throws Exception {
        returningUser();
        collection("ICU", dopamine());
        weight(70);
    }

    /**
     * Returns null when no fragment with that tag is attached. Any fragment found is cast to
     * DialogFragment.
     */
    private static DialogFragment dialog(DrugsList list, String tag) {
        return (DialogFragment) list.getSupportFragmentManager().findFragmentByTag(tag);
    }


    @Test
    public void theBuyDialogOffersTheFullVersionAndItsLimitsHoldWhileUnpaid() {
        // With this counter at 8, the assertions expect the add-drug limit to be reached.
        settings().edit().putInt("free_number_of_new_drugs", 8).apply();
        DrugsList list = start(DrugsList.class);
        click(list.findViewById(R.id.add_drug));
        DialogFragment buy = dialog(list, "buy");
        // Idling the looper lets the fragment build its view before its texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Limit reached. Buy the FULL version for UNLIMITED new drugs.", text(buy.getView(), R.id.message));
        assertEquals("UNLOCK", text(buy.getView(), R.id.button));
        // Tapping the card leaves the selected flag false.
        click(buy.getView().findViewById(R.id.main_card));
        assertFalse(myFunctions.isSelected(app()));
        // The back key does not close the dialog: it is still showing after the key and an idle,
        // and only the dismiss control removes it.
        buy.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(buy.getDialog().isShowing());
        click(buy.getView().findViewById(R.id.dismiss));
        assertFalse(buy.isAdded());

        View header = row(list.findViewById(R.id.recycler), "Collections");
        click(header.findViewById(R.id.active_collection));
        click(header.findViewById(R.id.new_collection_button));
        // The locked new-collection dialog is found under the tag buuy, and no screen is started
        // while it is locked.
        assertEquals("Sorry, this is feature is locked", text(dialog(list, "buuy").getView(), R.id.message));
        assertNull(nextStarted());

        // Once selected is true, the same two actions open AddDrug and AddCollection directly,
        // with no dialog.
        settings().edit().putBoolean("selected", true).apply();
        list = start(DrugsList.class);
        click(list.findViewById(R.id.add_drug));
        assertEquals(AddDrug.class.getName(), nextStarted().getComponent().getClassName());
        header = row(list.findViewById(R.id.recycler), "Collections");
        click(header.findViewById(R.id.active_collection));
        click(header.findViewById(R.id.new_collection_button));
        assertEquals(AddCollection.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theRateDialogLeadsToTheStoreOrToFeedbackOrLater() {
        // Clearing the weight bundle makes DrugsList ask for a weight first, and the rate dialog
        // appears only after one is set.
        settings().edit().putBoolean("show_rate", true).putInt("run_times", 5).apply();
        ((AnalyticsApplication) app()).setWeight_bundle(null);
        DrugsList list = start(DrugsList.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ((EditText) list.weight_dialog.getView().findViewById(R.id.weight)).setText("70");
        click(list.weight_dialog.getView().findViewById(R.id.setWeight));
        View like = dialog(list, "likeDialog").getView();
        click(like.findViewById(R.id.positive));
        // The first positive answer changes the question. The second opens the store link and
        // turns show_rate off.
        assertTrue(text(like, R.id.question).startsWith("Great !"));
        click(like.findViewById(R.id.positive));
        Intent store = nextStarted();
        assertEquals(Links.url, store.getDataString());
        assertFalse(settings().getBoolean("show_rate", true));

        likeDialog feedback = new likeDialog();
        feedback.show(list.getSupportFragmentManager(), "feedback");
        idle();
        // Negative followed by positive leads to feedback: a chooser wrapping an ACTION_SENDTO to
        // the Links.sendTo address.
        click(feedback.getView().findViewById(R.id.negative));
        click(feedback.getView().findViewById(R.id.positive));
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Links.sendTo, mail.getData().getSchemeSpecificPart());

        likeDialog later = new likeDialog();
        later.show(list.getSupportFragmentManager(), "later");
        idle();
        click(later.getView().findViewById(R.id.positive));
        click(later.getView().findViewById(R.id.negative));
        // Positive followed by negative is the later path. run_times ends at 6, one above the 5
        // set at the start, and the dialog closes.
        assertEquals(6, settings().getInt("run_times", 0));
        assertFalse(later.isAdded());
    }

    @Test
    public void backFromTheBackgroundAsksToResetOrContinueWithTheWeight() {
        ActivityController<DrugsList> controller = org.robolectric.Robolectric.buildActivity(DrugsList.class).setup();
        controller.pause().stop();
        // Each round clears this static flag before restarting. With it false, resuming shows the
        // reset-or-continue alert.
        OriginActivity.windowHasFocus = false;
        controller.restart().start().resume();
        idle();
        android.app.Dialog ask = latestDialog();
        assertTrue(texts(ask.getWindow().getDecorView()).contains("Reset or continue with the same data ?"));
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        // Continuing keeps the weight bundle in the application.
        assertNotNull(((AnalyticsApplication) app()).getWeight_bundle());

        controller.pause().stop();
        OriginActivity.windowHasFocus = false;
        controller.restart().start().resume();
        idle();
        // Resetting clears the bundle, stores WEIGHT as "0" and finishes DrugsList.
        clickAlert(DialogInterface.BUTTON_NEGATIVE);
        assertNull(((AnalyticsApplication) app()).getWeight_bundle());
        assertEquals("0", settings().getString("WEIGHT", ""));
        assertTrue(controller.get().isFinishing());
    }
}
