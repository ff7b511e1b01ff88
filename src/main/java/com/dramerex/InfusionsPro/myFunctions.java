/*
 * Static helpers shared by the screens. They cover number formatting with K/M suffixes and its
 * reverse, height and slide animations for views, an alert, a permission check, press feedback,
 * counters kept in the "settings" preferences, a country check that sets a "selected" flag, and a
 * step-size picker. The formatters share one static DecimalFormat field that each call replaces.
 * Each formatter sets the process-wide default locale to English before building its format, so
 * the decimal separator is a period. checkCountry tries the SIM, then the device locale, then a
 * network lookup, stopping once isSelected is true.
 */
package com.dramerex.InfusionsPro;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.anjlab.android.iab.v3.BillingProcessor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class myFunctions {
    /**
     * Reassigned by every formatting call; none of the methods rely on its value from an earlier
     * call.
     */
    static DecimalFormat format;
    /**
     * matches("") is true only for the empty string, which yields null. Any other text must parse
     * as a double, or parseDouble throws NumberFormatException. Example: "2.50" gives 2.5 and then
     * "2.5", and "3.0" gives "3", because optional # digits drop trailing zeros.
     */
    public static String removeZero(String num) {
        if (!num.matches(""))
        {
            Locale.setDefault(Locale.ENGLISH);
            format = new DecimalFormat("#.###########");
            return String.valueOf(format.format(Double.parseDouble(num)));
        }else
            return null;
    }
    /**
     * Picks the number of fraction digits by magnitude: up to four below 0.01, three up to 0.1,
     * two with a forced leading 0 up to 1, and two below 10. Negative numbers land in the first
     * branch. Examples: 0.256 gives "0.26", and 5.678 gives "5.68".
     */
    public static String formatNumber(double num) {
        Locale.setDefault(Locale.ENGLISH);
        if (num < 0.01) {
            format = new DecimalFormat("#.####");
            return format.format(num);
        }else if (num >= 0.01 && num < 0.1) {
            format = new DecimalFormat("#.###");
            return format.format(num);
        }else if (num >= 0.1 && num < 1) {
            format = new DecimalFormat("0.##");
            return format.format(num);
        }else if (num < 10) {
            format = new DecimalFormat("#.##");
            return format.format(num);
        }
        else {
            // From 10 upward one decimal is kept and large values are scaled. For example, 12345
            // becomes 12.345 and then "12.3K", and 2500000 becomes "2.5M". 1234.5 stays "1234.5",
            // because the K suffix starts at 10000.
            format = new DecimalFormat("#.#");
            if (num >= 10000 && num < 1000000)
                return format.format(num / 1000) + "K";
            else if (num >= 1000000)
                return format.format(num / 1000000) + "M";
            return format.format(num);
        }
    }
    public static String oneDecimalNumber(double num) {
        Locale.setDefault(Locale.ENGLISH);
        format = new DecimalFormat("#.#");
        return format.format(num);
    }
    public static String twoDecimalNumbers(double num) {
        Locale.setDefault(Locale.ENGLISH);
        format = new DecimalFormat("#.##");
        return format.format(num);
    }
    /**
     * Reverses formatNumber's suffixes: "2.5K" becomes 2500.0 and then, through removeZero,
     * "2500", and "1.5M" becomes "1500000". Digits that formatNumber rounded away are not
     * recovered. Text without K or M comes back unchanged, even if it is not numeric.
     */
    public static String expandNumber(String num) {
        if (num.contains("K"))
            return removeZero("" + Double.parseDouble(num.replace("K", "")) * 1000);
        else if (num.contains("M"))
            return removeZero("" + Double.parseDouble(num.replace("M", "")) * 1000000);
        else
            return num;
    }
    /**
     * Measures the wanted height, then starts the view at height 0 and grows it in proportion to
     * interpolated time over 200 ms; a 300 px target is 150 px at time 0.5.
     */
    public static void expand( final View view) {
        view.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final int targtetHeight = view.getMeasuredHeight();
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the final frame the height becomes WRAP_CONTENT rather than the measured
                // number, so later content changes can still resize the view.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? LinearLayout.LayoutParams.WRAP_CONTENT
                        : (int) (targtetHeight * interpolatedTime);
                view.requestLayout();
            }
            // Declares that the animation changes the view's bounds, not only how it is drawn.
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(200);
        view.startAnimation(a);
    }
    public static void collapse(final View view ) {
        // Starts from the current measured height, so the view must already have been measured; a
        // 200 px view is 100 px at time 0.5. On the last frame it is set GONE instead of being
        // shrunk to 0.
        final int initialHeight = view.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(interpolatedTime == 1){
                    view.setVisibility(View.GONE);
                }else{
                    view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(100);
        view.startAnimation(a);
    }
    public static void animateViewFromBottomToTop(final View view) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Runs after the first layout pass so that getHeight returns the real
                        // height; the listener is removed at once so the slide happens a single
                        // time.
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int viewHeight = view.getHeight();
                        // The view is pushed down by its own height and hidden, then moved back up
                        // by the same amount over 150 ms. It becomes visible when the animation
                        // starts and ends at its original translation.
                        view.setTranslationY(viewHeight);
                        view.setVisibility(View.GONE);
                        view.animate().translationYBy(-viewHeight)
                                .setDuration(150)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        view.setVisibility(View.VISIBLE);
                                    }
                                })
                                .start();
                    }
                });
    }
    public static void restartActivity(Activity activity) {

        Intent intent = activity.getIntent();
        // The activity is restarted with its own launching intent, with the "_id" extra first
        // overwritten by an empty string so the new instance does not get the old value.
        intent.putExtra("_id", "");
        activity.finish();
        activity.startActivity(intent);

    }
    public static void animateViewFromTopToBottom(final View view) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // After the first layout, slides the view down by its own height over 100
                        // ms and sets it GONE once the slide ends.
                        view.animate().translationYBy(view.getHeight())
                                .setDuration(100)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        view.setVisibility(View.GONE);
                                        super.onAnimationEnd(animation);
                                    }
                                })
                                .start();
                    }
                });
    }
    public static void showAlert(Context context, String message) {
        // The listener does nothing; pressing Ok just closes the dialog, as AlertDialog buttons do
        // by default.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("Ok", dialogClickListener)
                .show();
    }
    public static boolean hasWritePermission(Context context) {
        // Asks the package manager whether this app's own package holds the storage-write
        // permission.
        int res = context.getPackageManager().checkPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                context.getPackageName());
        return (res == PackageManager.PERMISSION_GRANTED);
    }
    public static void touchView(final View myView, final float opacity) {
        myView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    myView.setAlpha(opacity);
                }else if (event.getAction() == MotionEvent.ACTION_UP) {
                    myView.setAlpha(1f);
                }else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    myView.setAlpha(1f);
                }
                // Returning false leaves the event unconsumed, so the view's click listener still
                // fires. Opacity drops on press and returns to 1 on release or cancel.
                return false;
            }
        });
    }
    /**
     * Read, add one, write back; an absent key counts as 0.
     */
    public static void increaseEdits(Context context){
        SharedPreferences settings = context.getSharedPreferences("settings", 0);
        int edits = settings.getInt("number_of_edits", 0);
        settings.edit().putInt("number_of_edits", edits + 1).apply();
    }
    public static void resetEdits(Context context){
        SharedPreferences settings = context.getSharedPreferences("settings", 0);
        settings.edit().putInt("number_of_edits", 0).apply();
    }
    public static int numEdits(Context context){
        SharedPreferences settings = context.getSharedPreferences("settings", 0);
        return settings.getInt("number_of_edits", 0);
    }
    /**
     * Becomes true once the count reaches 4, for example after the fourth increaseEdits call since
     * the last resetEdits.
     */
    public static boolean exceededEdits(Context context){
        SharedPreferences settings = context.getSharedPreferences("settings", 0);
        return settings.getInt("number_of_edits", 0) > 3;
    }
    static void increaseFreeEdits(Context context){
        SharedPreferences settings = context.getSharedPreferences("settings", 0);
        int edits = settings.getInt("free_number_of_edits", 0);
        settings.edit().putInt("free_number_of_edits", edits + 1).apply();
    }
    /**
     * Becomes true from the seventh increaseFreeEdits call on; this class offers no reset for this
     * counter.
     */
    static boolean freeEditsReached(Context context){
        SharedPreferences settings = context.getSharedPreferences("settings", 0);
        return settings.getInt("free_number_of_edits", 0) > 6;
    }
    static Integer getFreeEdits(Context context){
        SharedPreferences settings = context.getSharedPreferences("settings", 0);
        return settings.getInt("free_number_of_edits", 0);
    }
    static void increaseFreeNewDrugs(Context context){
        SharedPreferences settings = context.getSharedPreferences("settings", 0);
        int edits = settings.getInt("free_number_of_new_drugs", 0);
        settings.edit().putInt("free_number_of_new_drugs", edits + 1).apply();
    }
    static Integer getFreeNewDrugs(Context context){
        SharedPreferences settings = context.getSharedPreferences("settings", 0);
        return settings.getInt("free_number_of_new_drugs", 0);
    }
    /**
     * The network step runs on a background thread and saves its result later, so isSelected read
     * right after this call may still be false.
     */
    static void checkCountry(Context context){
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            saveCountry(tm.getSimCountryIso(), context);
            if (!isSelected(context)){
                getLocalIso(context);
                if (!isSelected(context))
                    getCountryJSON(context);
            }
        }else {
            getLocalIso(context);
            if (!isSelected(context))
                getCountryJSON(context);
        }
    }

    private static void saveCountry(String countryCode, Context context){

        SharedPreferences settings = context.getSharedPreferences("settings", 0);
        // Only the "eg" test lowercases the code; the others compare the string as given. The "eg"
        // flag is stored separately from "selected". An empty code matches nothing and changes
        // neither flag, and a match only ever sets flags to true.
        if (countryCode.toLowerCase().matches("eg"))
            settings.edit().putBoolean("eg", true).apply();
        if (countryCode.toLowerCase().matches("eg")
                ||countryCode.matches("ae")
                ||countryCode.matches("af")
                ||countryCode.matches("bh")
                ||countryCode.matches("dz")
                ||countryCode.matches("iq")
                ||countryCode.matches("jo")
                ||countryCode.matches("kw")
                ||countryCode.matches("lb")
                ||countryCode.matches("ly")
                ||countryCode.matches("ma")
                ||countryCode.matches("om")
                ||countryCode.matches("qa")
                ||countryCode.matches("sa")
                ||countryCode.matches("pk")
                ||countryCode.matches("sy")
                ||countryCode.matches("tr")
                ||countryCode.matches("ye")
                ||countryCode.matches("bd")
                ||countryCode.matches("sd")
                ||countryCode.matches("ng")
                ||countryCode.matches("ml")
                ||countryCode.matches("so")
                ||countryCode.matches("sn")
                ||countryCode.matches("az")
                ||countryCode.matches("tj")
                ||countryCode.matches("tm")
                ||countryCode.matches("dj")
                ||countryCode.matches("mv")
                ||countryCode.matches("km")
                ||countryCode.matches("gm")
                ||countryCode.matches("mr"))
            settings.edit().putBoolean("selected", true).apply();
    }
    private static void getLocalIso(Context context){
        String countryCode = context.getResources().getConfiguration().locale.getISO3Country();
        saveCountry(countryCode, context);
    }
    private static void getCountryJSON(final Context context) {
        // Network I/O runs off the main thread. On a URL, I/O or JSON failure, the code stays
        // empty, and when several lines parse, the last one wins. The result is posted to the main
        // looper before being saved.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                String countryCode = "";
                try {
                    URL url = new URL("http://ip-api.com/json");

                    urlConnection = (HttpURLConnection) url
                            .openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null){
                        JSONObject json = new JSONObject(line);
                        countryCode = json.getString("countryCode");
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String finalCountryCode = countryCode;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        saveCountry(finalCountryCode, context);
                    }
                });
            }
        }).start();


    }
    static boolean isSelected(Context context){
        // A purchased "full_version" counts as selected whatever the country; otherwise the stored
        // flag decides, defaulting to false. A new BillingProcessor is built on every call.
        BillingProcessor bp = BillingProcessor.newBillingProcessor(context, "YOUR_LICENSE_KEY", new bill());
        if (bp.isPurchased("full_version"))
            return true;
        SharedPreferences settings = context.getSharedPreferences("settings", 0);
        return settings.getBoolean("selected", false);
    }
    /**
     * Chooses a step size from the decade of num and, in some ranges, from the limit max.
     * Examples: num 5 with max 8 gives 0.1, num 50 with max 25 gives 1, num 50 with max 200 gives
     * 10, num 500 gives 50, and num 150000 gives 100000.
     */
    public static double calculateIncrement(double num, double max){
        if (num >= 1)
        {
            if (num < 10){
                if (max < 10)
                    return 0.1;
                else
                    return 1;
            } else if (num >= 10 && num < 100){
                if (max < 20) return 0.5;
                if (max <= 30) return 1; else
                    if (max <= 100) return 5; else
                            if (max > 100) return 10;}
            else if (num >= 100 && num < 1000) return 50;
            else if (num >= 1000 && num < 10000) return 100;
            else if (num >= 10000 && num < 100000) return 1000;
            else if (num >= 100000) return 100000;
        }
        else if (num < 1){
            // Below 1: num 0.5 with max 5 gives 0.1, num 0.05 gives 0.01, and num 0.005 gives
            // 0.001. Zero, negatives and anything under 0.001 fall through to 0.0001.
            if (num >= 0.1 && num < 1){
                if (max < 1) return 0.05; else
                    if (max < 10) return 0.1;
                    else return 0.5;
            }
            else if (num >= 0.01 && num < 0.1) return 0.01;
            else if (num >= 0.001 && num < 0.01) return 0.001;
            return 0.0001;
        }
        // Reached only when no branch returned, such as a NaN num, or a NaN max while num is
        // between 10 and 100.
        return 1;
    }
}
