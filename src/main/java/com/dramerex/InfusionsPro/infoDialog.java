/*
 * Shows a dialog with no title bar whose WebView displays one of two bundled HTML pages, picked by
 * the "type" argument, plus a button that closes it. Views are bound in onCreateView and used in
 * onStart. When the type is "info", closing also writes "2.0" as saved_version in the "settings"
 * preferences.
 */
package com.dramerex.InfusionsPro;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

public class infoDialog extends DialogFragment {

    View rootView;
    WebView webView;
    Button mainButton;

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
        rootView = inflater.inflate(R.layout.fragment_info_dialog, container, false);
        getDialog().setCanceledOnTouchOutside(false);
        webView = (WebView) rootView.findViewById(R.id.webView);
        mainButton = (Button) rootView.findViewById(R.id.mainButton);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // matches is a whole-string regex test, so only a type of exactly "info" shows new.html.
        // Missing arguments, an absent key (read with a default) or any other value show
        // reconstitution.html.
        if (getArguments() == null || !getArguments().getString("type", "").matches("info"))
            webView.loadUrl("file:///android_asset/reconstitution.html");
        else
            webView.loadUrl("file:///android_asset/new.html");

        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                // The type test is repeated on click, so the version is stored only after viewing
                // the info page; apply writes it asynchronously, after the dialog is already
                // dismissed.
                if (getArguments() != null && getArguments().getString("type", "").matches("info"))
                    getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("saved_version", "2.0").apply();

            }
        });


    }
}
