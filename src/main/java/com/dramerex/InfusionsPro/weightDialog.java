/*
 * Collects either the patient's weight in kg or pounds or, in ideal-body-weight (IBW) mode, the
 * patient's height in cm or inches and a gender. The IBW switch chooses which inputs are shown and
 * is stored as "IBW" in the "settings" preferences. On resume the fields are prefilled from the
 * bundle kept in AnalyticsApplication when one exists, and from the saved preferences when it does
 * not. Saripaar validation runs when the button is pressed or the keyboard action is used. On
 * success the values go into both the application bundle and the preferences, the dialog closes,
 * and the host activity's update_weight is called. The host activity is cast to DrugsList and also
 * to OriginActivity, so it has to be both.
 */
package com.dramerex.InfusionsPro;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.CardView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;

import java.util.ArrayList;
import java.util.List;

public class weightDialog extends DialogFragment implements Validator.ValidationListener{

    Spinner weightSpinner;
    Spinner heightSpinner;
    CardView setWeight_button;
    /**
     * Holds the value loaded on resume and later the parsed entry; -1 or 0 are treated as "no
     * weight" when the field is filled.
     */
    double weight;
    /**
     * Loaded on resume and parsed from the field only in IBW mode; -1 or 0 leave the height field
     * empty.
     */
    double height;
    TextView add;
    TextView title_message;

    /**
     * The Saripaar annotations are read by the Validator created in onCreateView. Their failures
     * arrive in onValidationFailed, and Order validates height (0) before weight (1).
     */
    @NotEmpty(message = "Please enter your patient's weight.", trim = true)
    @Order(1)
    EditText weight_field;

    @NotEmpty(message = "Please enter your patient's height.", trim = true)
    @Order(0)
    EditText height_field;

    LinearLayout weight_layout;
    LinearLayout height_layout;

    /**
     * Spinner positions double as units: weight 0 = kg, 1 = pounds; height 0 = cm, 1 = inch. These
     * positions are what get stored under WEIGHT_UNIT and HEIGHT_UNIT.
     */
    int weightUnit;
    int heightUnit;
    String weightUnit_text;
    ArrayAdapter<String> weightUnitsAdapter;
    ArrayAdapter<String> heightUnitsAdapter;
    /**
     * Mirrors the IBW switch. It is loaded from preferences and updated by the switch listener.
     */
    boolean ibw;
    Switch ibwSwitch;

    LinearLayout inputs_layout;

    LinearLayout top_view;
    AnalyticsApplication myApp;
    View v;
    Validator validator;
    SharedPreferences settings;
    RadioGroup gender_group;
    /**
     * The label text of the checked radio button, such as "Male". It stays null until the user
     * picks a button or a saved value is loaded.
     */
    String gender;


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
        v = inflater.inflate(R.layout.fragment_weight_dialog, container, false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.main_gradient);


        // init must run before anything touches the views, including the Validator below and every
        // step in onResume.
        init();

        settings = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        ibw = settings.getBoolean("IBW",false);

        // With the "closing" argument absent or false, the keyboard is asked to appear when the
        // dialog opens.
        if (!getArguments().getBoolean("closing",false))
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // In "closing" mode every key event, including Back, is consumed and calls shutdown_app,
        // so no key can dismiss the dialog.
        if (getArguments().getBoolean("closing",false))
        getDialog().setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                shutdown_app();
                return true;
            }
        });
        validator = new Validator(this);
        validator.setValidationListener(this);


        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Lets the dialog shrink instead of being covered when the soft keyboard opens.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        ((OriginActivity) getActivity()).setweight_screen_is_visible = true;


        add = (TextView) v.findViewById(R.id.add);



    }


    @Override
    public void onResume() {
        super.onResume();
        myApp = (AnalyticsApplication) getActivity().getApplication();
        // A non-null bundle, from an earlier successful entry in this app session, takes priority
        // over the saved preferences when the fields are prefilled below.
        Bundle weight_bundle = myApp.getWeight_bundle();


        // The adapters are rebuilt on every resume. The saved unit positions are applied only
        // after this, at setSelection.
        setup_weight_unit_spinner();
        setup_height_unit_spinner();
        setup_ibw_switch();


        weight_field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter on a hardware keyboard or the IME "done" action both trigger validation.
                // Returning false lets the editor's default action handling continue.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    validator.validate();
                }
                return false;
            }
        });


        height_field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    validator.validate();
                }
                return false;
            }
        });


        weightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                weight_field.setHint("Weight");

                weightUnit_text = parent.getItemAtPosition(position) + "";

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        heightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is the height unit index that later decides between the cm
                // and inch limits.
                heightUnit = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        gender_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Gender is stored as the button's visible text. The restore loop further down
                // matches buttons by that same text, so the saved strings must equal the labels.
                RadioButton rb = (RadioButton) v.findViewById(gender_group.getCheckedRadioButtonId());
                gender = rb.getText().toString();
            }
        });

        myFunctions.touchView(setWeight_button, (float) 0.8);
        setWeight_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calculate();
            }
        });

        // Runs 200 ms later on the field's message queue; it is skipped in "closing" mode, like
        // the soft-input request in onCreateView.
        if (!getArguments().getBoolean("closing",false))
            weight_field.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .showSoftInput(weight_field, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 200);


        // The keys match those written in onValidationSucceeded. A bundle saved in weight mode has
        // no HEIGHT keys and one saved in IBW mode has no WEIGHT keys, so the missing values fall
        // back to 0.
        if (weight_bundle != null) {
            weightUnit = weight_bundle.getInt("WEIGHT_UNIT", 0);
            weight = weight_bundle.getDouble("WEIGHT", 0);
            heightUnit = weight_bundle.getInt("HEIGHT_UNIT", 0);
            height = weight_bundle.getDouble("HEIGHT",0);
            gender = weight_bundle.getString("GENDER","Male");

        }
        else {
            weightUnit = settings.getInt("WEIGHT_UNIT", 0);
            // Preferences hold weight and height as strings, for example "70.0", so they are
            // parsed back into doubles here.
            weight = Double.parseDouble(settings.getString("WEIGHT", "0"));
            heightUnit = settings.getInt("HEIGHT_UNIT", 0);
            height = Double.parseDouble(settings.getString("HEIGHT","0"));
            gender = settings.getString("GENDER","Male");
        }

        // Checks the radio button whose label equals the loaded gender; if no label matches,
        // nothing is checked.
        for (int i=0; i<gender_group.getChildCount(); i++ ) {
            RadioButton r = ((RadioButton) gender_group.getChildAt(i));

            if (r.getText().equals(gender))
                r.setChecked(true);
        }

        weightSpinner.setSelection(weightUnit);
        heightSpinner.setSelection(heightUnit);


        // Clearing the field and then appending leaves the cursor after the text. A value of 0 or
        // -1 leaves the field blank so the hint shows.
        if (weight != -1 && weight != 0) {
            weight_field.setText("");
            weight_field.append(myFunctions.removeZero(weight + ""));
        }
        else {
            weight_field.setText("");
            weight_field.append("");
        }

        if (height != -1 && height != 0) {
            height_field.setText("");
            height_field.append(myFunctions.removeZero(height + ""));
        }
        else {
            height_field.setText("");
            height_field.append("");
        }

        weight_field.setHint("Weight");
    }

    private void calculate() {
        validator.validate();
    }

    @Override
    public void onValidationSucceeded() {

        // Gender is required only in IBW mode.
        if (ibw && gender == null) {
            Toast.makeText(myApp, "Please choose the gender.", Toast.LENGTH_LONG).show();

            return;
        }

        // A lone "." passes the non-empty check but is rejected here, before it reaches
        // parseDouble. The height is read only in IBW mode.
        if (weight_field.getText().toString().matches("\\.") || (ibw && height_field.getText().toString().matches("\\."))) {
            Toast.makeText(getContext(),"Please Enter A Valid Number",Toast.LENGTH_SHORT).show();
            return;
        }

        // Both minimums are the same height: 60 in × 2.54 = 152.4 cm. Position 0 is cm and
        // position 1 is inch.
        if (ibw && heightSpinner.getSelectedItemPosition() == 0 && Double.parseDouble(height_field.getText().toString()) < 152.4) {
            Toast.makeText(myApp, "Height should be more than 152.4 cm.", Toast.LENGTH_LONG).show();

            return;
        }

        if (ibw && heightSpinner.getSelectedItemPosition() == 1 && Double.parseDouble(height_field.getText().toString()) < 60) {
            Toast.makeText(myApp, "Height should be more than 60 inches.", Toast.LENGTH_LONG).show();

            return;
        }



        Bundle bundle = new Bundle();

        // An empty weight field leaves weight at the value loaded in onResume.
        if (weight_field.getText() != null && !weight_field.getText().toString().matches("")) {
            weight = Double.parseDouble(weight_field.getText().toString());
        }

        // In IBW mode the weight check is skipped, so a zero weight still passes; in weight mode
        // the weight must be positive.
        if (weight > 0 || ibw) {

            // The bundle holds either the weight keys (weight mode) or the height and gender keys
            // (IBW mode); the preferences keep the earlier values of the other mode.
            if (!ibw) {
                bundle.putDouble("WEIGHT",weight);
                bundle.putInt("WEIGHT_UNIT",weightSpinner.getSelectedItemPosition());
                settings.edit().putInt("WEIGHT_UNIT",weightSpinner.getSelectedItemPosition()).apply();
                settings.edit().putString("WEIGHT",weight + "").apply();

            }

            if (ibwSwitch.isChecked()) {
                height = Double.parseDouble(height_field.getText().toString());
                bundle.putDouble("HEIGHT",height);
                bundle.putInt("HEIGHT_UNIT",heightSpinner.getSelectedItemPosition());
                bundle.putString("GENDER",gender);
                settings.edit().putInt("HEIGHT_UNIT",heightSpinner.getSelectedItemPosition()).apply();
                settings.edit().putString("HEIGHT",height + "").apply();
                settings.edit().putString("GENDER",gender).apply();

            }

            // Replacing the application bundle means the next onResume prefills from these values
            // and not from the preferences.
            myApp.setWeight_bundle(bundle);



            getDialog().dismiss();

            // Tells the host activity whether it should work from the entered weight or from the
            // IBW inputs.
            update_weight();

        }
        else
            Toast.makeText(getContext(),"Please Enter A Valid Number",Toast.LENGTH_SHORT).show();


    }

    private void update_weight() {
        ((DrugsList)getActivity()).update_weight(ibw);
    }

    private void shutdown_app() {
        ((DrugsList)getActivity()).shutdown_app();
    }

    /**
     * Errors tied to an EditText are shown inline on the field; any other failing view gets a long
     * toast.
     */
    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(getContext());

            // Display error messages
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setup_weight_unit_spinner() {
        List<String> unit = new ArrayList<>();
        unit.add("kg");
        unit.add("pounds");

        weightUnitsAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, unit);

// Specify the layout to use when the list of choices appears
        weightUnitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
// Apply the adapter to the spinner
        weightSpinner.setAdapter(weightUnitsAdapter);
    }

    private void setup_height_unit_spinner() {
        List<String> unit = new ArrayList<>();
        unit.add("cm");
        unit.add("inch");

        heightUnitsAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, unit);

// Specify the layout to use when the list of choices appears
        heightUnitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
// Apply the adapter to the spinner
        heightSpinner.setAdapter(heightUnitsAdapter);
    }

    /**
     * The listener is attached before setChecked, so a state change caused by the restore below
     * also updates the title and the preference. The explicit visibility calls cover the case
     * where the switch already has the restored state and the listener does not fire.
     */
    void setup_ibw_switch() {
        ibwSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ibw = true;
                    title_message.setText("Enter your patient's height:");
                    settings.edit().putBoolean("IBW",true).apply();

                    height_layout.setVisibility(View.VISIBLE);
                    gender_group.setVisibility(View.VISIBLE);
                    weight_layout.setVisibility(View.GONE);
                }
                else {
                    ibw = false;
                    title_message.setText("Enter your patient's weight:");
                    settings.edit().putBoolean("IBW",false).apply();
                    gender_group.setVisibility(View.GONE);
                    height_layout.setVisibility(View.GONE);
                    weight_layout.setVisibility(View.VISIBLE);

                }
            }
        });

        if (ibw) {
            ibwSwitch.setChecked(true);
            gender_group.setVisibility(View.VISIBLE);
            height_layout.setVisibility(View.VISIBLE);
            weight_layout.setVisibility(View.GONE);
        }


        else {
            gender_group.setVisibility(View.GONE);
            ibwSwitch.setChecked(false);
            height_layout.setVisibility(View.GONE);
            weight_layout.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        getActivity();

    }

    @Override
    public void onDetach() {
        // The host activity, reached through getContext, is notified when the fragment detaches.
        super.onDetach();
        ((DrugsList) getContext()).onDismiss();
    }

    private void init() {

        gender_group = (RadioGroup) v.findViewById(R.id.gender_group);

        weight_layout = (LinearLayout) v.findViewById(R.id.weight_layout);
        height_layout = (LinearLayout) v.findViewById(R.id.height_layout);

        inputs_layout = (LinearLayout) v.findViewById(R.id.inputs);
        top_view = (LinearLayout) v.findViewById(R.id.top_view);

        weightSpinner = (Spinner) v.findViewById(R.id.spinner);
        heightSpinner = (Spinner) v.findViewById(R.id.height_spinner);


        ibwSwitch = (Switch) v.findViewById(R.id.ibwSwitch);
        weight_field = (EditText) v.findViewById(R.id.weight);
        height_field = (EditText) v.findViewById(R.id.height);


        setWeight_button = (CardView) v.findViewById(R.id.setWeight);
        title_message = (TextView) v.findViewById(R.id.title_message);
    }


}
