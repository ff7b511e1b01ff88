/*
 * Drives the first page of a drug entry form. onStart binds the views, fills two unit spinners and
 * wires listeners so that the chosen drug form, strength unit and dosing period show or hide the
 * solvent, frequency and hint views. Data from the fragment arguments (edit mode) or from a bundle
 * taken in onPause goes back into the views through loadSavedData and its setters. save() runs the
 * Saripaar validator, whose success callback builds the data map and sets valid, so save returns
 * that map or null. The fields freq, form_radioButton and percent_dose_selected carry listener
 * state from one callback to the next.
 */
package com.dramerex.InfusionsPro;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Checked;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;

import java.util.HashMap;
import java.util.List;

public class AddDrugFragment_1 extends Fragment implements Validator.ValidationListener {

    Spinner strength_unit, dose_unit;
    ArrayAdapter<CharSequence> strength_unit_dataAdapter, dose_unit_dataAdapter;
    @NotEmpty(trim = true)
    @Order(1)
    EditText minDose_field;
    EditText maxDose_field;
    Validator validator;
    TextView solvent_unit_field, every, single;
    View v;
    /**
     * Filled only by onValidationSucceeded and returned by save, so it keeps the last successful
     * result until the next one replaces it.
     */
    HashMap<String, String> data;
    @NotEmpty(trim = true)
    @Order(3)
    EditText solvent_field;
    TextView divided;
    /**
     * freq holds the hours between doses as text and is kept in step with the seek bar by its
     * listener; "24" by default.
     */
    String solvent_value, freq;
    ScrollView scrollView;
    Bundle drug_bundle;
    /**
     * Set in onPause and read in onResume, so entered values come back after a pause, including in
     * edit mode.
     */
    Bundle pause_bundle;
    Button add_notes;
    /**
     * True only when the arguments carry edit_mode; onStart then loads the argument bundle into
     * the views.
     */
    boolean edit_mode;
    boolean from_pause;
    @NotEmpty(trim = true)
    @Order(1)
    EditText genericName_field;
    @Order(6)
    EditText tradeName_field;
    @NotEmpty(trim = true)
    @Order(2)
    EditText strength_field;
    String perTime;
    @Checked(message = "Dose time must be chosen.")
    @Order(4)
    RadioGroup per_radioGroup;
    @Checked(message = "A drug form must be chosen.")
    @Order(4)
    RadioGroup forms_radioGroup;
    /**
     * Written by both validator callbacks and read by save right after validate().
     */
    boolean valid;
    SeekBar seekbar;
    /**
     * Default unit, replaced in onValidationSucceeded only when the unit view has text.
     */
    String solvent_unit = "mL";
    /**
     * Set by the strength listener when "%" or a tablet hides the solvent views; the form listener
     * reads it so that choosing "other" does not bring them back.
     */
    boolean percent_dose_selected = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates here; every lookup and listener is done in onStart, which runs again each
        // time the fragment starts.
        return inflater.inflate(R.layout.fragment_add_drug_1, container, false);
    }


    /**
     * Label of the checked form button, empty until one is checked; the strength listener reads it
     * and it is saved as DOSE_FORM.
     */
    String form_radioButton = "";


    @Override
    public void onStart() {

        super.onStart();

        // The listeners below also use v to find the checked button by id.
        v = getView();

        genericName_field = (EditText) v.findViewById(R.id.genericName);
        tradeName_field = (EditText) v.findViewById(R.id.tradeName);
        forms_radioGroup = (RadioGroup) v.findViewById(R.id.formGroup);
        strength_field = (EditText) v.findViewById(R.id.strength);
        solvent_field = (EditText) v.findViewById(R.id.solvent);
        solvent_unit_field = (TextView) v.findViewById(R.id.solvent_unit);
        strength_unit = (Spinner) v.findViewById(R.id.strength_unit);
        dose_unit = (Spinner) v.findViewById(R.id.dose_unit);
        scrollView = (ScrollView) v.findViewById(R.id.scrollView);
        add_notes = (Button) v.findViewById(R.id.add_note);

        // Arguments may be absent; edit_mode then stays false and the form opens blank.
        drug_bundle = getArguments();
        if (drug_bundle != null)
            edit_mode = drug_bundle.getBoolean("edit_mode");

        minDose_field = (EditText) v.findViewById(R.id.minDose);
        maxDose_field = (EditText) v.findViewById(R.id.maxDose);
        per_radioGroup = (RadioGroup) v.findViewById(R.id.perGroup);
        single = (TextView) v.findViewById(R.id.single);
        divided = (TextView) v.findViewById(R.id.divided);
        // Frequency views start hidden; the period listener or loadSavedData shows them for day or
        // dose.
        divided.setVisibility(View.GONE);
        every = (TextView) v.findViewById(R.id.every);
        every.setVisibility(View.GONE);
        seekbar = (SeekBar) v.findViewById(R.id.seeekbar);
        seekbar.setVisibility(View.GONE);

        // Index 6 ("%") is the position the strength listener and onValidationSucceeded test for,
        // so reordering this array changes what they detect.
        CharSequence strengths[] = new CharSequence[]{"gram", "mg", "mcg", "ng", "mEq", "iu", "%"};

        // Each unit has a per-kg twin; the default index 3 selects mg/kg.
        CharSequence strengths_dose[] = new CharSequence[]{"gram", "gram/kg", "mg", "mg/kg", "mcg", "mcg/kg", "ng", "ng/kg", "mEq", "mEq/kg", "iu", "iu/kg"};

        strength_unit_dataAdapter = new ArrayAdapter<CharSequence>(getContext(), R.layout.spinner, R.id.Text, strengths);
        strength_unit_dataAdapter.setDropDownViewResource(R.layout.spinner_dialog_item);
        strength_unit.setAdapter(strength_unit_dataAdapter);
        // Index 1 selects mg.
        strength_unit.setSelection(1);//default

        dose_unit_dataAdapter = new ArrayAdapter<CharSequence>(getContext(), R.layout.spinner, R.id.Text, strengths_dose);
        dose_unit_dataAdapter.setDropDownViewResource(R.layout.spinner_dialog_item);
        dose_unit.setAdapter(dose_unit_dataAdapter);
        dose_unit.setSelection(3);//default

        forms_radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // The behavior below keys on the button label, so the texts must match these
                // literal words.
                form_radioButton = ((RadioButton) v.findViewById(forms_radioGroup.getCheckedRadioButtonId()))
                        .getText().toString();

                // Tablet and syrup detach the strength listener, so later strength changes no
                // longer toggle the solvent views and the visibility set here stays.
                if (form_radioButton.matches("tablet") || form_radioButton.matches("syrup")) {
                    strength_unit.setOnItemSelectedListener(null);
                    if (form_radioButton.matches("tablet")) {
                        solvent_unit_field.setVisibility(View.GONE);
                        solvent_field.setVisibility(View.GONE);
                        // A tablet resets the frequency to progress 6, which is 24 hours.
                        seekbar.setProgress(6);
                    } else {
                        solvent_unit_field.setVisibility(View.VISIBLE);
                        solvent_field.setVisibility(View.VISIBLE);
                        disable_solvent_unit();
                    }

                    // Clearing the check fires the period listener with -1, which hides the
                    // frequency views; children 3 and 4 are then hidden for these forms.
                    per_radioGroup.clearCheck();
                    per_radioGroup.getChildAt(3).setVisibility(View.GONE);
                    per_radioGroup.getChildAt(4).setVisibility(View.GONE);
                } else {

                    // Other forms reattach the listener and show the two period choices again.
                    strength_unit.setOnItemSelectedListener(strength_unit_click_listener);

                    per_radioGroup.getChildAt(3).setVisibility(View.VISIBLE);
                    per_radioGroup.getChildAt(4).setVisibility(View.VISIBLE);


                    // "other" makes the solvent unit editable and shows the solvent views unless a
                    // percent strength hid them.
                    if (form_radioButton.matches("other")) {
                        enable_solvent_unit();
                        if (percent_dose_selected == false) {
                            solvent_unit_field.setVisibility(View.VISIBLE);
                            solvent_field.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // The remaining forms lock the unit to mL and follow the selected
                        // strength: "%" hides the solvent views, any other unit shows them.
                        disable_solvent_unit();
                        if (!strength_unit.getSelectedItem().toString().matches("%")) {
                            solvent_unit_field.setVisibility(View.VISIBLE);
                            solvent_field.setVisibility(View.VISIBLE);
                        } else {
                            solvent_unit_field.setVisibility(View.GONE);
                            solvent_field.setVisibility(View.GONE);
                        }
                    }
                }

            }
        });

        // Attached by default; the form listener removes it for tablet and syrup and restores it
        // for the rest.
        strength_unit.setOnItemSelectedListener(strength_unit_click_listener);

        per_radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // getCurrentFocus can be null, so the keyboard is hidden only when some view has
                // focus.
                if (getActivity().getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity()
                            .getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // -1 means nothing is checked, as after clearCheck in the form listener.
                if (per_radioGroup.getCheckedRadioButtonId() != -1) {
                    perTime = ((RadioButton) v.findViewById(per_radioGroup.getCheckedRadioButtonId()))
                            .getText().toString();

                    // For "day" the frequency divides a daily dose; for "dose" it is the gap
                    // between doses and the single hint is hidden; any other period hides the
                    // frequency views.
                    if (perTime.matches("day")) {
                        divided.setVisibility(View.VISIBLE);
                        divided.setText("Divided Every");
                        every.setVisibility(View.VISIBLE);
                        seekbar.setVisibility(View.VISIBLE);
                    } else if (perTime.matches("dose")) {
                        divided.setVisibility(View.VISIBLE);
                        divided.setText("Every");
                        every.setVisibility(View.VISIBLE);
                        seekbar.setVisibility(View.VISIBLE);
                        single.setVisibility(View.GONE);
                    } else {
                        divided.setVisibility(View.GONE);
                        every.setVisibility(View.GONE);
                        seekbar.setVisibility(View.GONE);
                    }

                    // Independently of the branch above, "single" and "bolus" show the single hint
                    // and every other period hides it.
                    if (perTime.matches("single") || perTime.matches("bolus"))
                        single.setVisibility(View.VISIBLE);
                    else
                        single.setVisibility(View.GONE);

                } else {
                    divided.setVisibility(View.GONE);
                    every.setVisibility(View.GONE);
                    seekbar.setVisibility(View.GONE);
                }

            }

        });

        // Max dose stays disabled while min dose is empty, both at start and on each edit of min
        // dose.
        maxDose_field.setEnabled(false);

        if (!(minDose_field.getText() == null) && !minDose_field.getText().toString().matches(""))// the field is not empty
            maxDose_field.setEnabled(true);

        minDose_field.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (s.toString().matches(""))
                    maxDose_field.setEnabled(false);
                else
                    maxDose_field.setEnabled(true);
            }
        });

        // Bounds are taken before the progress drawable is replaced and set on the new one so it
        // keeps the old size.
        Rect bounds = seekbar.getProgressDrawable().getBounds();
        seekbar.setThumb(getResources().getDrawable(
                R.drawable.seekbarthumb));

        seekbar.setProgressDrawable(getResources().getDrawable(
                R.drawable.progress_main));

        seekbar.getProgressDrawable().setBounds(bounds);
        // Max 6 gives seven positions, one per entry in the hours table below.
        seekbar.setMax(6);

        // Set directly because the change listener is attached only afterwards.
        seekbar.setProgress(6);//default
        freq = "24";
        every.setText(freq + " hours");

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {

                // Maps progress 0 to 6 onto 2, 3, 4, 6, 8, 12 and 24 hours; for example progress 4
                // gives freq "8" and the label "8 hours". setFreq holds the reverse table, so both
                // must change together.
                switch (seekbar.getProgress()) {
                    case 0:
                        freq = "2";
                        break;
                    case 1:
                        freq = "3";
                        break;
                    case 2:
                        freq = "4";
                        break;
                    case 3:
                        freq = "6";
                        break;
                    case 4:
                        freq = "8";
                        break;
                    case 5:
                        freq = "12";
                        break;
                    case 6:
                        freq = "24";
                        break;
                }
                every.setText(freq + " hours");

            }
        });

        // The validator scans this fragment's annotated fields and reports to the two callbacks
        // below.
        validator = new Validator(this);
        validator.setValidationListener(this);

        // Runs after all listeners are attached, so checking the form and period buttons during
        // the load also fires their listeners and updates the dependent views.
        if (edit_mode)
            loadSavedData(drug_bundle);


        // Switches the host activity's mViewPager to item 1; the cast requires that host to be
        // AddDrug.
        add_notes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ((AddDrug) getActivity()).mViewPager.setCurrentItem(1);

            }
        });
    }

    /**
     * Saripaar's validate() without arguments runs synchronously, so one callback has already set
     * valid, and data on success, before this check.
     */
    public HashMap save() {
        validator.validate();
        if (valid)
            return data;
        else
            return null;
    }

    /**
     * Takes either the argument bundle or pause_bundle, which share the keys of the data map.
     * Buttons, spinners and the seek bar are set first so their listeners have run before text and
     * visibility are adjusted.
     */
    private void loadSavedData(Bundle bundle) {

        String generic_name = bundle.getString("GENERIC_NAME");
        String trade_name = bundle.getString("TRADE_NAME");
        String amount = bundle.getString("AMOUNT");
        String solvent = bundle.getString("SOLVENT");
        String solvent_unit = bundle.getString("SOLVENT_UNIT");
        String min_dose = bundle.getString("MIN_DOSE");
        String max_dose = bundle.getString("MAX_DOSE");
        // This local freq hides the field; the field changes only through the seek bar listener
        // fired by setFreq, and the label further down reads the field.
        String freq = bundle.getString("FREQ");
        String dose_form = bundle.getString("DOSE_FORM");
        String per_time = bundle.getString("PER_TIME");
        String amount_unit = bundle.getString("AMOUNT_UNIT");
        String dose_unit = bundle.getString("DOSE_UNIT");

        setForm(dose_form);
        setPer(per_time);
        setStrength_unit(amount_unit);
        setDose_unit(dose_unit);
        setFreq(freq);

        genericName_field.setText(generic_name);
        tradeName_field.setText(trade_name);
        strength_field.setText(myFunctions.removeZero(amount));
        solvent_field.setText(myFunctions.removeZero(solvent));
        solvent_unit_field.setText(solvent_unit);

        // A tablet hides the solvent field here too, alongside what the form listener did.
        if (dose_form != null)
            if (dose_form.matches("tablet"))
                solvent_field.setVisibility(View.GONE);

        minDose_field.setText(myFunctions.removeZero(min_dose));
        // Max is filled only when it differs from min. onValidationSucceeded saves min as max when
        // max is blank, so min 5 and max 5 reopen with max left empty.
        if (min_dose != null && max_dose != null)
            if (!min_dose.matches(max_dose))
                maxDose_field.setText(myFunctions.removeZero(max_dose));

        every.setText(this.freq + " hours");

        // Shows the frequency views and label for "day" or "dose", the same way the period
        // listener does.
        if (per_time != null)
            if (per_time.matches("day")) {
                every.setVisibility(View.VISIBLE);
                divided.setVisibility(View.VISIBLE);
                divided.setText("Divided Every");
            } else if (per_time.matches("dose")) {
                every.setVisibility(View.VISIBLE);
                divided.setVisibility(View.VISIBLE);
                divided.setText("Every");
            }

    }

    /**
     * A null form becomes empty so matches() can run. A known form checks the button with that
     * label; any other non-empty form checks every button in turn, and because a RadioGroup keeps
     * one check, the last child ends up checked.
     */
    private void setForm(String form) {

        if (form == null)
            form = "";

        forms_radioGroup = (RadioGroup) v.findViewById(R.id.formGroup);

        for (int j = 0; j < forms_radioGroup.getChildCount(); j++) {
            RadioButton rb = (RadioButton) forms_radioGroup.getChildAt(j);

            if (rb.getText().equals(form))
                rb.setChecked(true);
            if (!form.matches("vial") && !form.matches("ampule") && !form.matches("syrup")
                    && !form.matches("tablet") && !form.matches(""))
                rb.setChecked(true);

        }
    }

    /**
     * Checks the button whose label equals period and shows the seek bar for day or dose. A null
     * period checks nothing; a stored "single" also checks "bolus", so whichever of the two comes
     * later in the group ends up checked.
     */
    private void setPer(String period) {

        for (int j = 0; j < per_radioGroup.getChildCount(); j++) {
            RadioButton rb = (RadioButton) per_radioGroup.getChildAt(j);

            if (rb.getText().equals(period)) {
                rb.setChecked(true);
                if (rb.getText().equals("day") || rb.getText().equals("dose"))
                    seekbar.setVisibility(View.VISIBLE);
            }

            if (period != null && period.matches("single"))
                if (rb.getText().equals("bolus"))
                    rb.setChecked(true);

        }

    }

    /**
     * Reverse of the seek bar table. Every ".0" is removed, so a stored "12.0" becomes "12" and
     * gives progress 5. Values not in the table leave the seek bar unchanged. item must not be
     * null.
     */
    private void setFreq(String item) {

        String string = item.replace(".0", "");

        switch (string) {
            case "2":
                seekbar.setProgress(0);
                break;
            case "3":
                seekbar.setProgress(1);
                break;
            case "4":
                seekbar.setProgress(2);
                break;
            case "6":
                seekbar.setProgress(3);
                break;
            case "8":
                seekbar.setProgress(4);
                break;
            case "12":
                seekbar.setProgress(5);
                break;
            case "24":
                seekbar.setProgress(6);
                break;
        }
    }

    /**
     * Sets valid to true, then drops it again and returns early if any number is a lone ".".
     */
    @Override
    public void onValidationSucceeded() {


        // With "%" at position 6 the solvent field is hidden, so solvent_value is fixed at "100"
        // instead of being read from the field.
        if (strength_unit.getSelectedItemPosition() == 6)//% is selected
            solvent_value = "100";
        else
            solvent_value = solvent_field.getText().toString().trim();

        // A blank unit view keeps the earlier solvent_unit, "mL" by default.
        if (!solvent_unit_field.getText().toString().trim().matches(""))
            solvent_unit = solvent_unit_field.getText().toString().trim();

        valid = true;

        String max_d = maxDose_field.getText().toString().trim();

        // A blank max falls back to min, so min "2" with max "" saves MAX_DOSE "2".
        if (max_d.matches("") || max_d.isEmpty()) {
            max_d = minDose_field.getText().toString().trim();
        }

        // A lone "." passes the non-empty checks but is not a number, so nothing is saved.
        for (String number : new String[]{strength_field.getText().toString().trim(), solvent_value, minDose_field.getText().toString().trim(), max_d}) {
            if (number.matches("\\.")) {
                valid = false;
                Toast.makeText(getContext(), "Please Enter A Valid Number", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        String generic_name = genericName_field.getText().toString().trim();

        // @NotEmpty(trim = true) guarantees at least one character; "heparin" becomes "Heparin".
        generic_name = generic_name.substring(0, 1).toUpperCase() + generic_name.substring(1);

        data = new HashMap<>();

        // Adds a "#" prefix when myFunctions.isSelected returns false, but not when the name
        // already starts with "#", so saving again does not stack prefixes.
        if (!myFunctions.isSelected(getContext()) && !("" + generic_name.charAt(0)).toLowerCase().matches("#"))
            generic_name = "#" + generic_name;


        data.put("GENERIC_NAME", generic_name);
        data.put("TRADE_NAME", tradeName_field.getText().toString().trim());
        data.put("AMOUNT", strength_field.getText().toString().trim());
        data.put("SOLVENT", solvent_value);
        data.put("SOLVENT_UNIT", solvent_unit);
        data.put("AMOUNT_UNIT", strength_unit.getItemAtPosition(strength_unit.getSelectedItemPosition()).toString());
        data.put("MIN_DOSE", minDose_field.getText().toString().trim());
        data.put("MAX_DOSE", max_d);
        // Both doses are parsed as doubles, and the result of myFunctions.calculateIncrement is
        // stored as text.
        data.put("INC_DOSE", myFunctions.calculateIncrement(Double.parseDouble(minDose_field.getText()
                .toString().trim()), Double.parseDouble(max_d)) + "");
        data.put("FREQ", freq);
        // Validation requires a checked form, so the listener has set this label by now.
        data.put("DOSE_FORM", form_radioButton);


        data.put("DOSE_UNIT", dose_unit.getItemAtPosition(dose_unit.getSelectedItemPosition()).toString());

        // A checked period is also required, so the id looked up here is never -1.
        data.put("PER_TIME", ((RadioButton) v.findViewById(per_radioGroup.getCheckedRadioButtonId()))
                .getText().toString());


    }

    /**
     * Selects the entry whose text equals unit; ArrayAdapter.getPosition gives -1 when nothing
     * matches.
     */
    public void setStrength_unit(String unit) {

        int spinnerPosition = strength_unit_dataAdapter.getPosition(unit);
        strength_unit.setSelection(spinnerPosition);
    }

    public void setDose_unit(String unit) {

        int spinnerPosition = dose_unit_dataAdapter.getPosition(unit);
        dose_unit.setSelection(spinnerPosition);
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {

        // Marks the form invalid and scrolls the host pager back to page 0 so the errors can be
        // seen; EditText errors show inline, others such as the radio groups as a toast.
        valid = false;
        ((AddDrug) getActivity()).mViewPager.setCurrentItem(0, true);

        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(getContext());

            // Display error messages ;)
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                Toast.makeText(getContext(), message,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Locks the solvent unit to mL; used for syrup and for every form except "other".
     */
    private void disable_solvent_unit() {
        solvent_unit_field.setEnabled(false);
        solvent_unit_field.setText("mL");
    }

    private void enable_solvent_unit() {
        solvent_unit_field.setEnabled(true);
    }

    /**
     * Position 6 is "%". A percent strength or a tablet hides both solvent views and sets
     * percent_dose_selected for the form listener; any other case shows them and clears it.
     */
    private AdapterView.OnItemSelectedListener strength_unit_click_listener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            if (pos == 6 || form_radioButton.matches("tablet")) {
                percent_dose_selected = true;
                solvent_field.setVisibility(View.GONE);
                solvent_unit_field.setVisibility(View.GONE);
            } else {
                percent_dose_selected = false;
                solvent_field.setVisibility(View.VISIBLE);
                solvent_unit_field.setVisibility(View.VISIBLE);
            }

        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Another interface callback
        }
    };

    /**
     * Stores the untrimmed view state under the keys loadSavedData reads. Form and period are
     * stored only when checked, so unchecked groups come back as null and nothing is checked.
     */
    @Override
    public void onPause() {

        super.onPause();

        from_pause = true;
        pause_bundle = new Bundle();
        pause_bundle.putString("GENERIC_NAME", genericName_field.getText().toString());
        pause_bundle.putString("TRADE_NAME", tradeName_field.getText().toString());
        pause_bundle.putString("SOLVENT", solvent_field.getText().toString());
        pause_bundle.putString("MIN_DOSE", minDose_field.getText().toString());
        pause_bundle.putString("MAX_DOSE", maxDose_field.getText().toString());
        pause_bundle.putString("SOLVENT_UNIT", solvent_unit_field.getText().toString());
        pause_bundle.putString("AMOUNT", strength_field.getText().toString());

        pause_bundle.putString("AMOUNT_UNIT", strength_unit.getItemAtPosition(strength_unit.getSelectedItemPosition()).toString());
        pause_bundle.putString("DOSE_UNIT", dose_unit.getItemAtPosition(dose_unit.getSelectedItemPosition()).toString());
        pause_bundle.putString("FREQ", freq);

        forms_radioGroup = (RadioGroup) v.findViewById(R.id.formGroup);
        per_radioGroup = (RadioGroup) v.findViewById(R.id.perGroup);

        if (forms_radioGroup.getCheckedRadioButtonId() != -1)
            pause_bundle.putString("DOSE_FORM", ((RadioButton) v.findViewById(forms_radioGroup.getCheckedRadioButtonId()))
                    .getText().toString());


        if (per_radioGroup.getCheckedRadioButtonId() != -1)
            pause_bundle.putString("PER_TIME", ((RadioButton) v.findViewById(per_radioGroup.getCheckedRadioButtonId()))
                    .getText().toString());


    }

    /**
     * onStart has already reset the defaults and listeners, so the stored state is applied on top
     * of them before super.onResume.
     */
    @Override
    public void onResume() {

        if (from_pause) loadSavedData(pause_bundle);

        super.onResume();
    }

}
