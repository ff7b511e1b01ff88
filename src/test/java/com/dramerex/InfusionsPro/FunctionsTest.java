/*
 * Calls myFunctions' static helpers directly and checks their outputs. These cover number
 * formatting and expansion, the step chosen for a value range, a slide-down animation, the edit
 * and free-version counters kept in settings, and the SIM country check. setUp prepares a
 * returning user, and the counter and isSelected checks start from that state.
 */
package com.dramerex.InfusionsPro;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.dramerex.InfusionsPro.AppFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** myFunctions: number formats, increments, the free-version counters and the country rule. */
@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {

    @Before
    public void setUp() throws Exception {
        returningUser();
    }

    @Test
    public void numbersAreFormattedByRange() {
        // Decimals depend on size. Small values keep a significant digit, so 0.0504 gives 0.05;
        // 5.556 keeps two decimals and 123.46 keeps one. Thousands and millions are shortened to K
        // and M with one decimal.
        assertEquals("0.005", myFunctions.formatNumber(0.005));
        assertEquals("0.05", myFunctions.formatNumber(0.0504));
        assertEquals("0.5", myFunctions.formatNumber(0.504));
        assertEquals("5.56", myFunctions.formatNumber(5.556));
        assertEquals("123.5", myFunctions.formatNumber(123.46));
        assertEquals("12.3K", myFunctions.formatNumber(12345));
        assertEquals("2.5M", myFunctions.formatNumber(2500000));
        // expandNumber only undoes the suffix, so 12.3K becomes 12300, not 12345.
        assertEquals("12300", myFunctions.expandNumber("12.3K"));
        assertEquals("2500000", myFunctions.expandNumber("2.5M"));
        // removeZero drops a trailing .0 and returns null for an empty string.
        assertEquals("5", myFunctions.removeZero("5.0"));
        assertEquals("0.125", myFunctions.removeZero("0.125"));
        assertNull(myFunctions.removeZero(""));
        assertEquals("1.3", myFunctions.oneDecimalNumber(1.26));
        assertEquals("1.26", myFunctions.twoDecimalNumbers(1.256));
    }

    @Test
    public void incrementsFollowTheMinimumAndTheMaximum() {
        // For a given min, the step grows with the max: for min 15, a max of 18 gives 0.5, 30
        // gives 1, 100 gives 5 and 300 gives 10. For mins below one with a max of 1, the step is a
        // fifth of the min, as 0.05 gives 0.01.
        assertEquals(0.1, myFunctions.calculateIncrement(2, 5), 0);
        assertEquals(1, myFunctions.calculateIncrement(2, 20), 0);
        assertEquals(0.5, myFunctions.calculateIncrement(15, 18), 0);
        assertEquals(1, myFunctions.calculateIncrement(15, 30), 0);
        assertEquals(5, myFunctions.calculateIncrement(15, 100), 0);
        assertEquals(10, myFunctions.calculateIncrement(15, 300), 0);
        assertEquals(50, myFunctions.calculateIncrement(500, 900), 0);
        assertEquals(100, myFunctions.calculateIncrement(5000, 9000), 0);
        assertEquals(1000, myFunctions.calculateIncrement(50000, 90000), 0);
        assertEquals(100000, myFunctions.calculateIncrement(500000, 900000), 0);
        assertEquals(0.05, myFunctions.calculateIncrement(0.5, 0.8), 0);
        assertEquals(0.1, myFunctions.calculateIncrement(0.5, 5), 0);
        assertEquals(0.5, myFunctions.calculateIncrement(0.5, 50), 0);
        assertEquals(0.01, myFunctions.calculateIncrement(0.05, 1), 0);
        assertEquals(0.001, myFunctions.calculateIncrement(0.005, 1), 0);
        assertEquals(0.0001, myFunctions.calculateIncrement(0.0005, 1), 0);
    }

    @Test
    public void theSlideDownMovesAViewByItsHeightThenHidesIt() {
        // The plain activity gives the view a height of 40. 200 ms of main-looper time is enough
        // for it to move down by that 40 and become GONE.
        android.app.Activity screen = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        android.view.View view = new android.view.View(screen);
        screen.setContentView(view, new android.view.ViewGroup.LayoutParams(100, 40));
        myFunctions.animateViewFromTopToBottom(view);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals(40, view.getTranslationY(), 0);
        assertEquals(android.view.View.GONE, view.getVisibility());
    }

    @Test
    public void theFreeVersionCountersAndTheirLimits() {
        // exceededEdits turns true on the fourth edit, and freeEditsReached on the seventh free
        // edit. resetEdits brings numEdits back to 0.
        for (int i = 0; i < 3; i++) myFunctions.increaseEdits(app());
        assertFalse(myFunctions.exceededEdits(app()));
        myFunctions.increaseEdits(app());
        assertTrue(myFunctions.exceededEdits(app()));
        myFunctions.resetEdits(app());
        assertEquals(0, myFunctions.numEdits(app()));

        for (int i = 0; i < 6; i++) myFunctions.increaseFreeEdits(app());
        assertFalse(myFunctions.freeEditsReached(app()));
        myFunctions.increaseFreeEdits(app());
        assertTrue(myFunctions.freeEditsReached(app()));
        myFunctions.increaseFreeNewDrugs(app());
        assertEquals(1, (int) myFunctions.getFreeNewDrugs(app()));
        assertFalse(myFunctions.isSelected(app()));
    }

    @Test
    public void theSimCountryCanSelectTheFullVersion() {
        // An EG SIM sets the eg flag and selects the full version. After settings are cleared, sa
        // also selects it but leaves eg unset.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("EG");
        myFunctions.checkCountry(app());
        assertTrue(settings().getBoolean("eg", false));
        assertTrue(myFunctions.isSelected(app()));

        settings().edit().clear().apply();
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("sa");
        myFunctions.checkCountry(app());
        assertFalse(settings().getBoolean("eg", false));
        assertTrue(myFunctions.isSelected(app()));
    }
}
