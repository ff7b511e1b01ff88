/*
 * Offers the single in-app product "full_version" in a dialog with no title bar. Each time the
 * fragment starts, it binds its views, creates and initializes a BillingProcessor, labels the
 * unlock button with the product's price, and wires a tap on the card to the purchase flow and an
 * analytics event. The layout is inflated in onCreateView but looked up only in onStart, so
 * onStart relies on rootView already being set. Outside taps and key presses are swallowed, so the
 * dismiss label is the way out.
 */
package com.dramerex.InfusionsPro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.CardView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class buyDialog extends DialogFragment implements BillingProcessor.IBillingHandler {

    BillingProcessor bp;
    SharedPreferences settings;
    CardView main_card;
    TextView message, button, dismiss;
    View rootView;
    AnalyticsApplication myapp;
    Tracker mTracker;
    SkuDetails details;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window feature has to be requested before the dialog's content view is set, which
        // the fragment does after this method returns; here it removes the title bar.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_buy_dialog, container, false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.main_gradient);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        main_card = (CardView) rootView.findViewById(R.id.main_card);
        message = (TextView) rootView.findViewById(R.id.message);
        button = (TextView) rootView.findViewById(R.id.button);
        dismiss = (TextView) rootView.findViewById(R.id.dismiss);
        settings = getContext().getSharedPreferences("settings", 0);
        myapp = (AnalyticsApplication) getActivity().getApplication();
        // A new processor is built and initialized on every start, with this fragment registered
        // as the handler for its callbacks.
        bp = BillingProcessor.newBillingProcessor(getContext(), "YOUR_LICENSE_KEY", this);
        bp.initialize();
        // The price lookup is posted to run 50 ms later instead of inline; if it yields null, the
        // button falls back to the plain label, and otherwise priceText and currency are joined
        // with nothing between them inside the parentheses.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                details = bp.getPurchaseListingDetails("full_version");
                if (details != null)
                    button.setText("UNLOCK (" + details.priceText + details.currency + ")");
                else
                    button.setText("UNLOCK");
            }
        }, 50);

        // The optional "message" argument fills the text; with no arguments bundle at all, the
        // view is removed from the layout instead of left empty.
        if (getArguments() != null) {
            message.setText(getArguments().getString("message"));

        } else {
            message.setVisibility(View.GONE);
        }
        main_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The purchase flow is launched against the hosting activity, and the analytics
                // event is sent right after, on the application's default tracker, whatever the
                // purchase's outcome.
                bp.purchase(getActivity(), "full_version");
                mTracker = myapp.getDefaultTracker();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Money")
                        .setAction("Buy_Button_Pressed")
                        .build());

            }
        });
        // While pressed, the dismiss label drops to half opacity and the card to 70 percent.
        myFunctions.touchView(dismiss, 0.5f);
        myFunctions.touchView(main_card, 0.7f);
        dismiss.setAlpha(1);
        dismiss.setEnabled(true);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

            }
        });
        // Returning true marks every key event, Back included, as consumed, so with
        // setCanceledOnTouchOutside(false) the dismiss label is the only way to close the dialog.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true; // Pretend we've processed it
            }
        });
    }

    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {

    }

    @Override
    public void onBillingInitialized() {

    }
}
