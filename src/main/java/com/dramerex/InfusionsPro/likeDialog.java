/*
 * Runs a two-step rating prompt in which the first answer only swaps the question, button texts
 * and icon, and the second answer acts. Like followed by OK opens Links.url in a viewer; like
 * followed by Later closes and adds one to run_times. Dislike followed by OK opens an email
 * chooser addressed to Links.sendTo; dislike followed by NO closes. Every path except Later stores
 * show_rate=false in the "settings" preferences.
 */
package com.dramerex.InfusionsPro;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class likeDialog extends DialogFragment {

    SharedPreferences settings;
    TextView positive, negative, question;
    ImageView icon;
    /**
     * These record which button was pressed first. Both start false, and each handler sets its
     * flag only after acting, so a first press never triggers an action.
     */
    boolean like, hate;
    View rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_like_dialog, container, false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.main_gradient);

        positive = (TextView) rootView.findViewById(R.id.positive);
        negative = (TextView) rootView.findViewById(R.id.negative);
        question = (TextView) rootView.findViewById(R.id.question);
        icon = (ImageView) rootView.findViewById(R.id.icon);
        settings = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The layout switches before the flags are tested. After a first negative tap,
                // hate is true, so this tap (now labelled OK) sends mail; after a first positive
                // tap, like is true, so a second one opens the rating page.
                like_layout();
                if (hate)
                    send_mail();
                if (like)
                    rate();
                like = true;
            }
        });

        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a first positive tap, this tap (labelled Later) postpones. After a first
                // negative tap, it (labelled NO) turns the prompt off for good and closes.
                dislike_layout();
                if (like)
                    later();
                if (hate) {
                    hide_forever();
                    getDialog().dismiss();
                }
                hate = true;
            }
        });

        // Both answer buttons dim to half opacity while pressed.
        myFunctions.touchView(positive, 0.5f);
        myFunctions.touchView(negative, 0.5f);
    }

    void like_layout() {
        question.setText("Great ! Would you take few seconds to rate the app on Google Play ?");
        positive.setText("OK");
        negative.setText("Later");
        icon.setImageResource(R.drawable.ic_google_play);
        icon.setColorFilter(getResources().getColor(R.color.colorPrimary));
    }

    void rate() {
        hide_forever();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(Links.url));
        startActivity(intent);
        getDialog().dismiss();
    }

    /**
     * Unlike rate and send_mail, this leaves show_rate as it is and only counts one more run.
     */
    void later() {
        getDialog().dismiss();
        increase_runs();
    }

    void dislike_layout() {
        question.setText("Would you take a moment to send us your feedback ?");
        positive.setText("OK");
        negative.setText("NO");
        icon.setAlpha(0.3f);
    }

    void send_mail() {
        hide_forever();
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", Links.sendTo, null));
        startActivity(Intent.createChooser(intent, "Send email..."));
        getDialog().dismiss();
    }

    void hide_forever() {
        // The opt-out goes through apply, so it is written asynchronously while the dialog closes.
        settings.edit().putBoolean("show_rate", false).apply();

    }

    void increase_runs() {
        // Read, add one, write back; an absent key counts as 0, so the first postponement stores
        // 1.
        int runs = settings.getInt("run_times", 0);

        settings.edit().putInt("run_times", runs + 1).apply();
    }
}
