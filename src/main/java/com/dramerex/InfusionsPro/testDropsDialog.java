/*
 * Runs a drip-rate practice dialog in which the user taps a button in time with a target rate of
 * drops per minute. The dialog compares the gap between the user's last two taps with the target
 * gap and shows a feedback message. Two images slide downward to show the two rates side by side.
 * onCreateView reads the "drops_rate" argument and turns it into a target interval in
 * milliseconds. onStart depends on that interval and on rootView, both set in onCreateView, to
 * build the animations and the tap handler.
 */
package com.dramerex.InfusionsPro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class testDropsDialog extends DialogFragment {


    View rootView;
    LinearLayout click_me;

    TextView target_rate;
    TextView current_rate;

    Double drops_factor;
    /**
     * Target rate in drops per minute, copied from the fragment arguments.
     */
    Double drops_rate;
    /**
     * Target gap between drops in milliseconds, derived from drops_rate in onCreateView and used
     * for the label, the animation offset and the comparison with the user's taps.
     */
    Double drops_interval;
    /**
     * Stays false until the first tap has been handled, so the first tap only starts timing and
     * the feedback begins with the second tap.
     */
    boolean touched;

    TextView message;

    SharedPreferences settings;

    TranslateAnimation animation;
    TranslateAnimation animation_target;
    ImageView tutorial_image;

    ImageView current_image;
    ImageView target_image;

    /**
     * Gap in milliseconds between the two most recent taps.
     */
    double elapsed_time;

    /**
     * Zero means no tap has happened yet; otherwise it holds the System.currentTimeMillis() value
     * of the last tap.
     */
    double initial_time = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the dialog's content is set, which is why it happens
        // here and not in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_test_drops_dialog,container,false);
        getDialog().setCanceledOnTouchOutside(false);

        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.main_gradient);

        settings = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);

        click_me = (LinearLayout) rootView.findViewById(R.id.click);

        target_rate = (TextView) rootView.findViewById(R.id.target_rate);

        message = (TextView) rootView.findViewById(R.id.message);
        current_rate = (TextView) rootView.findViewById(R.id.current_rate);

        // Bundle.getDouble returns 0.0 for a missing key, so a dialog shown without "drops_rate"
        // gets a zero target.
        drops_factor = getArguments().getDouble("drops_factor");
        drops_rate = getArguments().getDouble("drops_rate");


        // Simplifies to 60000 / drops_rate milliseconds per drop. For example, 30 drops/min gives
        // 600000 / 30000 * 100 = 2000 ms. A zero rate gives Infinity, because double division does
        // not throw.
        drops_interval = (600 * 1000) / (drops_rate * 1000) * 100 ;


        return rootView;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onStart() {
        super.onStart();


        tutorial_image = (ImageView) rootView.findViewById(R.id.tutorial_image);
        current_image = (ImageView) rootView.findViewById(R.id.img_animation);
        target_image = (ImageView) rootView.findViewById(R.id.img_animation_target);

        // Slides the image 400 px straight down (x stays at 0) and then restarts from the top.
        animation = new TranslateAnimation(0.0f, 0.0f,
                0, 400.0f);

        animation_target = new TranslateAnimation(0.0f, 0.0f,
                0, 400.0f);

        animation.setDuration(100);
        // A very large repeat count keeps the fall looping for as long as the dialog is open.
        animation.setRepeatCount(1000000000);
        animation.setRepeatMode(Animation.RESTART);

        animation_target.setDuration(100);
        // Holds the target drop back by one target interval before it falls.
        animation_target.setStartOffset(drops_interval.longValue());
        // Intervals of 200 ms or less halve the fall to 50 ms, so the animation stays shorter than
        // the gap it stands for.
        if (drops_interval <=200)
            animation_target.setDuration(50);
        else
            animation_target.setDuration(100);
        animation_target.setRepeatCount(10000000);
        animation_target.setRepeatMode(Animation.RESTART);


        // Only the target drop moves at first; the user's drop starts on the second tap, when
        // there is a measured gap.
        target_image.startAnimation(animation_target);

        // For example, a 2000 ms interval at 30 drops/min renders as "1 drop every 2 seconds (30
        // drops/min)", subject to formatNumber's formatting.
        target_rate.setText(Html.fromHtml("1 drop every <b>" + myFunctions.formatNumber(drops_interval / 1000) + " seconds</b>" +" (" + myFunctions.formatNumber(drops_rate) + " drops/min)"));

        myFunctions.touchView(click_me, (float) 0.6);

        // The tutorial hint stays visible until the first tap hides it.
        tutorial_image.setVisibility(View.VISIBLE);

        click_me.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {

                // The first tap only records a start time. Each later tap measures the gap since
                // the previous tap.
                if (initial_time == 0)
                    initial_time = System.currentTimeMillis();
                else {
                    elapsed_time = System.currentTimeMillis() - initial_time;

                    // Resetting the start on every tap makes each measurement span only two
                    // consecutive taps, not the time since the first tap.
                    initial_time = System.currentTimeMillis();
                }

                if (touched) {
                    current_image.startAnimation(animation);

                    // A positive difference means the taps are slower than the target. For
                    // example, a 2000 ms target with 2150 ms taps gives difference = 150, which
                    // reads "almost good".
                    // Exactly ±200 matches no branch, so the previous message stays.
                    Double difference = elapsed_time - drops_interval;
                    // The user's rate in drops/min is 60 divided by the gap in seconds; for
                    // example, a 2150 ms gap gives 60 / 2.15 ≈ 27.9.
                    current_rate.setText(Html.fromHtml("1 drop every <b>" + myFunctions.formatNumber(elapsed_time / 1000) + " seconds</b>" +" (" + myFunctions.formatNumber(60/(elapsed_time/1000)) + " drops/min)"));

                    if (difference > 200) {
                        message.setText("Make your rate faster");
                        message.setTextColor(getResources().getColor(R.color.form_color_other));
                    }
                    else if (difference < -200) {
                        message.setText("Make your rate slower");
                        message.setTextColor(getResources().getColor(R.color.red));
                    }
                    else if (difference > -10 && difference < 10) {
                        message.setText("Your timing is TOTALLY Perfect!");
                        message.setTextColor(getResources().getColor(R.color.colorAccent));
                    } else if (difference > -100 && difference < 100) {
                        message.setText("Your timing is almost Perfect!");
                        message.setTextColor(getResources().getColor(R.color.form_color_syrup));
                    } else if (difference > -200 && difference < 200) {
                        message.setText("Your timing is almost good");
                        message.setTextColor(getResources().getColor(R.color.form_color_ampule));

                    }

                    // Uses the same 200 ms rule as the target animation, applied to the measured
                    // gap.
                    if (elapsed_time <=200)
                        animation.setDuration(50);
                    else
                        animation.setDuration(100);

                    // The user's drop waits one measured gap before falling, mirroring how the
                    // target drop waits one target interval. These values are set after
                    // startAnimation on the same object.
                    animation.setStartOffset((long) elapsed_time);
                }

                else {
                    // Reached only on the first tap, when there is not yet a gap to show.
                    current_rate.setText("Press again to measure time interval.");
                }

                tutorial_image.setVisibility(View.GONE);
                touched = true;
            }
        });


    }




}
