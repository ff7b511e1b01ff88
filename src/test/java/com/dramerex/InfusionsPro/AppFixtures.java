package com.dramerex.InfusionsPro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: a fresh app state, sample drugs and collections, and screen helpers. */
final class AppFixtures {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences settings() {
        return app().getSharedPreferences("settings", 0);
    }

    /**
     * A returning user with the tutorials seen. Background tasks run at once, and the shared
     * database helper is dropped so that it opens this test's files.
     */
    static void returningUser() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Field helper = DatabaseHelper.class.getDeclaredField("mInstance");
        helper.setAccessible(true);
        helper.set(null, null);
        OriginActivity.isAppWentToBg = false;
        settings().edit().putBoolean("FIRST_RUN_VERSION", false).putBoolean("TUT_CALC", false)
                .putBoolean("TUT_ADD_DRUG", false).putBoolean("show_rate", false).putInt("number_of_calcs", 3).apply();
    }

    static HashMap<String, String> drug(String name, String form, String amount, String amountUnit, String solvent,
                                        String min, String max, String doseUnit, String perTime, String freq) {
        HashMap<String, String> d = new HashMap<>();
        d.put("GENERIC_NAME", name);
        d.put("TRADE_NAME", name + " Brand");
        d.put("DOSE_FORM", form);
        d.put("AMOUNT", amount);
        d.put("AMOUNT_UNIT", amountUnit);
        d.put("SOLVENT", solvent);
        d.put("SOLVENT_UNIT", "mL");
        d.put("MIN_DOSE", min);
        d.put("MAX_DOSE", max);
        d.put("INC_DOSE", "" + myFunctions.calculateIncrement(Double.parseDouble(min), Double.parseDouble(max)));
        d.put("DOSE_UNIT", doseUnit);
        d.put("PER_TIME", perTime);
        d.put("FREQ", freq);
        d.put("NOTES", "");
        return d;
    }

    /** Dopamine 200 mg in 5 mL, 2 to 20 mcg/kg/min: a continuous infusion. */
    static HashMap<String, String> dopamine() {
        return drug("Dopamine", "ampule", "200", "mg", "5", "2", "20", "mcg/kg", "min", "24");
    }

    /** Amikacin 500 mg in 2 mL, 15 mg/kg/dose every 24 h: a bolus. */
    static HashMap<String, String> amikacin() {
        return drug("Amikacin", "vial", "500", "mg", "2", "15", "15", "mg/kg", "dose", "24");
    }

    /** A new active collection holding the drugs, listed with them, through the app's Collections. */
    static void collection(String name, HashMap<String, String>... drugs) {
        new Collections().createCollection(app(), name);
        for (HashMap<String, String> d : drugs) DatabaseHelper.getInstance(app()).insert_drug(d);
        new Collections().createEmptyCollection(app(), name);
        settings().edit().putString("CURRENT_COLLECTION", name).apply();
    }

    /** The id of the drug with that generic name in the active collection. */
    static String idOf(String name) {
        android.database.Cursor c = DatabaseHelper.getInstance(app()).list_all_drugs();
        try {
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
                if (c.getString(c.getColumnIndex("GENERIC_NAME")).equals(name)) return c.getString(c.getColumnIndex("_id"));
            return null;
        } finally {
            c.close();
        }
    }

    static void weight(double kg) {
        Bundle bundle = new Bundle();
        bundle.putDouble("WEIGHT", kg);
        bundle.putInt("WEIGHT_UNIT", 0);
        ((AnalyticsApplication) app()).setWeight_bundle(bundle);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(app(), screen));
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void clickAlert(int which) {
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        idle();
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (!view.isShown()) return "";
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /** A TextView's text as a user reads it, with white space folded. */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString().replaceAll("\\s+", " ").trim();
    }

    static void type(View root, int id, String value) {
        ((android.widget.EditText) root.findViewById(id)).setText(value);
        idle();
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    /** Lays a list out on a tall screen so that all its rows are bound. */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 8000);
    }

    /** The list row (or subheader) whose text holds the given text. */
    static View row(android.support.v7.widget.RecyclerView recycler, String text) {
        layout(recycler);
        for (int i = 0; i < recycler.getChildCount(); i++)
            if (texts(recycler.getChildAt(i)).contains(text)) return recycler.getChildAt(i);
        throw new AssertionError("No row shows " + text);
    }

    /** Picks an item of the list dialog shown last. */
    static void chooseItem(String item) {
        android.widget.ListView items = ((AlertDialog) latestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).equals(item)) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                idle();
                return;
            }
        throw new AssertionError("No item " + item);
    }
}
