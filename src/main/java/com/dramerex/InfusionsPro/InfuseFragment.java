/*
 * Calculates how to prepare an infusion of the drug passed in the fragment arguments and shows its
 * rate in mL/hour and in drops per minute for three drip sets. onStart binds views and listeners;
 * the calculate button or the Done key on the dilution or volume field runs Saripaar validation,
 * which calls back into onValidationSucceeded or onValidationFailed. The shared method field picks
 * the calculation: 1 (Continuous) works from ampule count and total volume, 2 (Slow) from duration
 * and dilution plus the values stored through the setters. Editing any input or switching method
 * hides the stale result.
 */
package com.dramerex.InfusionsPro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own Saripaar listener: onStart registers this, so validate() reports back through
 * the two callbacks below.
 */
public class InfuseFragment extends Fragment implements Validator.ValidationListener {

    /**
     * The annotation covers all four fields in this declaration; any field Saripaar reports as
     * empty gets an inline error in onValidationFailed.
     */
    @NotEmpty
    EditText dilution_field,
            duration_field,
            ampules_field,
            volume_field;
    TextView calculate_button,
            show_drops,
            d15gtt_view,
            sub15gtt_view,
            d20gtt_view,
            sub20gtt_view,
            d60gtt_view,
            sub60gtt_view,
            infusion_view,
            opening_calculation_message,
            infuse_toggle_text;
    Spinner method_spinner;
    LinearLayout result,
            method1_layout,
            method2_layout,
            infusion_wrapper,
            infuse_options_wrapper,
            drops_layout;
    RelativeLayout infuse_toggle;
    ImageView infusion_icon;
    ScrollView scrollView;
    View v;
    Toolbar toolbar;
    Validator validator;
    Drug drug,
            temp_drug;
    TextView toolbar_title;
    /**
     * 1 is Continuous and 2 is Slow, matching spinner positions 0 and 1; onStart forces 2 when the
     * drug's per-time unit has neither "min" nor "hour".
     */
    int method = 1;
    /**
     * duration and dilution hold the parsed method 2 inputs; final_dose, reconst_fluid and
     * undiluted_fluid are filled only through the setters below and are 0 until set.
     */
    double duration,
            dilution,
            final_dose,
            reconst_fluid,
            undiluted_fluid;
    boolean reconstitution;
    String cat_name, cat_id;
    SharedPreferences settings;

    /**
     * Shared by all four inputs: any edit hides the shown result and restores the calculate
     * button, which onValidationSucceeded hides.
     */
    TextWatcher tw = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            result.setVisibility(View.GONE);
            calculate_button.setVisibility(View.VISIBLE);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only inflates here; views are looked up in onStart through getView(), so they are bound
        // again each time the fragment starts.
        return inflater.inflate(R.layout.fragment_infuse, container, false);
    }

    @Override
    public void onStart() {

        super.onStart();


        v = getView();
        //validator
        validator = new Validator(this);
        validator.setValidationListener(this);
        // The fragment needs a Serializable "drug" argument; its per-time unit, strength and doses
        // drive every calculation below.
        drug = (Drug) getArguments().getSerializable("drug");
        dilution_field = (EditText) v.findViewById(R.id.dilution);
        duration_field = (EditText) v.findViewById(R.id.duration);
        ampules_field = (EditText) v.findViewById(R.id.ampules);
        volume_field = (EditText) v.findViewById(R.id.volume);
        calculate_button = (TextView) v.findViewById(R.id.calculate_button);
        method_spinner = (Spinner) v.findViewById(R.id.method_spinner);
        show_drops = (TextView) v.findViewById(R.id.show_drops);
        d15gtt_view = (TextView) v.findViewById(R.id.d15gtt_view);
        sub15gtt_view = (TextView) v.findViewById(R.id.sub15gtt_view);
        d20gtt_view = (TextView) v.findViewById(R.id.d20gtt_view);
        sub20gtt_view = (TextView) v.findViewById(R.id.sub20gtt_view);
        d60gtt_view = (TextView) v.findViewById(R.id.d60gtt_view);
        sub60gtt_view = (TextView) v.findViewById(R.id.sub60gtt_view);
        infusion_icon = (ImageView) v.findViewById(R.id.infusion_icon);
        infuse_toggle_text = (TextView) v.findViewById(R.id.infuse_toggle_text);
        infusion_view = (TextView) v.findViewById(R.id.infusion_view);
        opening_calculation_message = (TextView) v.findViewById(R.id.opening_calculation_message);
        method1_layout = (LinearLayout) v.findViewById(R.id.method1_layout);
        method2_layout = (LinearLayout) v.findViewById(R.id.method2_layout);
        result = (LinearLayout) v.findViewById(R.id.result);
        infusion_wrapper = (LinearLayout) v.findViewById(R.id.infusion_wrapper);
        infuse_options_wrapper = (LinearLayout) v.findViewById(R.id.infuse_options_wrapper);
        drops_layout = (LinearLayout) v.findViewById(R.id.drops_layout);
        infuse_toggle = (RelativeLayout) v.findViewById(R.id.infuse_toggle);
        scrollView = (ScrollView) v.findViewById(R.id.scrollView);

        // Get settings
        settings = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Each start begins with the result and the drop-rate panel hidden; show_drops reveals the
        // drops panel and then hides itself.
        result.setVisibility(View.GONE);
        drops_layout.setVisibility(View.GONE);
        //if "infusion" is set in the settings/sharedPrefs to be a default calc..
        if (settings.getBoolean("all_infusion", false) && (drug.getPerTime().contains("min") || drug.getPerTime().contains("hour"))) {
            infuse_options_wrapper.setVisibility(View.VISIBLE);
            infusion_icon.setRotation(90);
        } else infuse_options_wrapper.setVisibility(View.GONE);
        infuse_toggle.setOnClickListener(new View.OnClickListener() {
            int toggled = 0;

            public void onClick(View v) {
                // Checking visibility as well as toggled means a panel already opened by the
                // preference above closes on the first click, since toggled starts at 0.
                if (toggled == 0 && infuse_options_wrapper.getVisibility() == View.GONE) {
                    infuse_options_wrapper.setVisibility(View.VISIBLE);
                    infusion_icon.setRotation(90);
                    infuse_toggle_text.setVisibility(View.INVISIBLE);
                    toggled = 1;
                } else {
                    infuse_options_wrapper.setVisibility(View.GONE);
                    infuse_toggle_text.setVisibility(View.VISIBLE);
                    infusion_icon.setRotation(0);
                    toggled = 0;
                }
            }
        });
        method2_layout.setVisibility(View.GONE);
        method_spinner.setAlpha((float) 0.5);
        List<String> spinner_array = new ArrayList<String>();
        spinner_array.add("Continuous");
        spinner_array.add("Slow");
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, spinner_array);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        method_spinner.setAdapter(spinnerArrayAdapter);

        method_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Each switch also hides the result and shows the calculate button, so a result
                // from the other method is not left on screen.
                if (position == 0) {
                    method1_layout.setVisibility(View.VISIBLE);
                    method2_layout.setVisibility(View.GONE);
                    method = 1;
                    result.setVisibility(View.GONE);
                    calculate_button.setVisibility(View.VISIBLE);

                } else {
                    method2_layout.setVisibility(View.VISIBLE);
                    method1_layout.setVisibility(View.GONE);
                    method = 2;
                    result.setVisibility(View.GONE);
                    calculate_button.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        // contains is case-sensitive, so per-time text with neither "min" nor "hour" leaves only
        // the Slow method, with the spinner hidden.
        if (!drug.getPerTime().contains("min") && !drug.getPerTime().contains("hour")) {
            method = 2;
            method1_layout.setVisibility(View.GONE);
            method_spinner.setVisibility(View.GONE);
            method2_layout.setVisibility(View.VISIBLE);
        }

        // Hide the result whenever an input changes
        dilution_field.addTextChangedListener(tw);
        duration_field.addTextChangedListener(tw);
        ampules_field.addTextChangedListener(tw);
        volume_field.addTextChangedListener(tw);
        calculate_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starts validation only; the calculation runs in onValidationSucceeded.
                validator.validate();
            }
        });
        show_drops.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                drops_layout.setVisibility(View.VISIBLE);
                show_drops.setVisibility(View.GONE);
            }
        });
        //Handle Done key on dilution and volume fields
        dilution_field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done on either field runs the same validation as the button; returning true
                // consumes the action, and other actions fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validator.validate();
                    handled = true;
                }
                return handled;

            }
        });
        // Same Done handling as the dilution field above.
        volume_field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validator.validate();
                    handled = true;
                }
                return handled;

            }
        });

    }

    /**
     * These setters store the values that the method 2 branch of onValidationSucceeded reads:
     * final_dose as the 24-hour volume to scale, and the reconstitution flag with its two fluid
     * volumes for the further-dilution text.
     */
    public void setFinal_dose(double final_dose) {
        this.final_dose = final_dose;
    }

    public void setReconst_fluid(double reconst_fluid) {
        this.reconst_fluid = reconst_fluid;
    }

    public void setUndiluted_fluid(double undiluted_fluid) {
        this.undiluted_fluid = undiluted_fluid;
    }

    public void setReconstitution(boolean reconstitution) {
        this.reconstitution = reconstitution;
    }


    @Override
    public void onValidationSucceeded() {
        // The button is hidden before the checks below, so after an early return it stays hidden
        // until an input edit or a spinner change brings it back.
        calculate_button.setVisibility(View.GONE);
        // getCurrentFocus can be null when no view has focus, and getWindowToken would then throw.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // A lone "." passes the non-empty check but is not a number.
        for (EditText field : method == 1 ? new EditText[]{ampules_field, volume_field} : new EditText[]{duration_field, dilution_field}) {
            // matches is a whole-string regex, so only a text of exactly one dot is caught; only
            // the two fields parsed by the active method are checked.
            if (field.getText().toString().matches("\\.")) {
                Toast.makeText(getContext(), "Please Enter A Valid Number", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (method == 1) {
            // A fresh Drug copies the original's units, frequency, doses, current dose and weight,
            // but its strength and solvent come from the inputs: strength times ampules (40 per
            // ampule and 2 ampules give 80) and volume_total.
            temp_drug = new Drug();
            // number of vials and total volume after dilution
            double ampules = Double.parseDouble(ampules_field.getText().toString());
            double volume_total = Double.parseDouble(volume_field.getText().toString());
            temp_drug.setSolvent(volume_total + "0");
            temp_drug.setStrength((drug.getStrength() * ampules) + "0");
            temp_drug.setSolventUnit(drug.getSolventUnit());
            temp_drug.setStrengthUnit(drug.getStrengthUnit());
            temp_drug.setFreq(drug.getFreq() + "");
            temp_drug.setPerTime(drug.getPerTime());
            temp_drug.setMinDose(drug.getMinDose() + "");
            temp_drug.setMaxDose(drug.getMaxDose() + "");
            temp_drug.setIncDose(drug.getIncDose() + "");
            temp_drug.setDoseUnit(drug.getDoseUnit());
            temp_drug.overrideCurrentDose(drug.getCurrentDose());
            temp_drug.setWeight(drug.getWeight());
            // preSelect is read below as the volume for 24 hours, so dividing by 24 gives the
            // mL/hour shown; it is taken before the volume checks, which only decide whether
            // anything is shown.
            double preSelect = temp_drug.finalDose();
            // The diluted total must exceed solvent times ampules. Example: solvent 2 and 5
            // ampules make 10, so a volume_total of 8 hits this check, 10 hits the next one, and
            // 12 passes.
            if ((drug.solvent * ampules) > volume_total) {
                Toast.makeText(getContext(), "Diluent can't be less than total volume of the drug itself.", Toast.LENGTH_SHORT).show();
                return;
            }
            if ((drug.solvent * ampules) == volume_total) {
                Toast.makeText(getContext(), "Diluent can't be equal to total volume of the drug itself.", Toast.LENGTH_SHORT).show();
                return;
            }
            opening_calculation_message.setVisibility(View.VISIBLE);
            // The final concentration shown is the copy's strength over its solvent, e.g. 80 over
            // 100 mL gives 0.8 per mL in the drug's units.
            opening_calculation_message.setText(Html.fromHtml("Dilute  <b>" + myFunctions.formatNumber((ampules)) + " units  </b> of " + drug.getGenericName() +
                    "  with concentration  <b>(" + drug.getConcentration() + ") </b> in  <b>" + myFunctions.formatNumber(volume_total) + " mL </b> of a diluent (as saline or dextrose) to make a final concentration of " + "<b>" + myFunctions.formatNumber(temp_drug.getStrength() / temp_drug.getSolvent()) + temp_drug.getStrengthUnit() + "/" + temp_drug.getSolventUnit() + "</b>"));
            infusion_view.setText(myFunctions.formatNumber(preSelect / 24) + " mL/hour");
            // drop rates for 15, 20 and 60 gtt/mL sets
            d15gtt_view.setText(myFunctions.formatNumber(preSelect / 24 / 4) + " Drop/min");
            sub15gtt_view.setText("( ~ 1 drop/" + myFunctions.formatNumber(60 / (preSelect / 24 / 4)) + " sec )");
            d20gtt_view.setText(myFunctions.formatNumber(preSelect / 24 / 3) + " Drop/min");
            sub20gtt_view.setText("( ~ 1 drop/" + myFunctions.formatNumber(60 / (preSelect / 24 / 3)) + " sec )");
            d60gtt_view.setText(myFunctions.formatNumber(preSelect / 24) + " Drop/min");
            sub60gtt_view.setText("( ~ 1 drop/" + myFunctions.formatNumber(60 / (preSelect / 24)) + " sec )");
        } else if (method == 2) {
            //form result
            duration = Double.parseDouble(duration_field.getText().toString());
            dilution = Double.parseDouble(dilution_field.getText().toString());

            double drug_volume = final_dose;
            // dose given per minute or hour: scale the daily dose to the infusion duration
            if (drug.getPerTime().contains("min") || drug.getPerTime().contains("hour")) {
                // Example: final_dose 48 over a 6-hour duration gives 12 mL of drug.
                drug_volume = (final_dose * duration) / 24;
            }
            // Both sides go through formatNumber and back, so they are compared as displayed
            // numbers rather than raw doubles. A dilution below the dose given over the duration
            // is rejected before any result is shown.
            if ((Double.parseDouble(myFunctions.formatNumber(dilution))) < (Double.parseDouble(myFunctions.formatNumber(drug_volume)))) {
                Toast.makeText(getContext(), "Dilution can't be less than the drug dose !", Toast.LENGTH_SHORT).show();
                return;
            }

            //check if user diluted the drug above the dose needed, then he needs to add it to fluid instead
            if (!reconstitution && (Double.parseDouble(myFunctions.formatNumber(dilution))) > (Double.parseDouble(myFunctions.formatNumber(drug_volume))) || (duration < 24 && (drug.getPerTime().contains("min") || drug.getPerTime().contains("hour")))) {
                opening_calculation_message.setVisibility(View.VISIBLE);
                opening_calculation_message.setText(Html.fromHtml("Add  <b>" + myFunctions.formatNumber(drug_volume) + " mL </b>  of " + drug.getGenericName() + "  with concentration  <b>(" + drug.getConcentration()
                        + ")</b>  to  <b>" + myFunctions.formatNumber(dilution - drug_volume) + " mL  </b> of a diluent (as saline or dextrose)"));
            } else if (!reconstitution && (Double.parseDouble(myFunctions.formatNumber(dilution))) == (Double.parseDouble(myFunctions.formatNumber(drug_volume)))) {
                // A dilution equal to the dose volume for a non-reconstituted drug needs no
                // preparation text, so the message is hidden.
                opening_calculation_message.setVisibility(View.GONE);
            } else if (reconstitution && (Double.parseDouble(myFunctions.formatNumber(dilution))) == (Double.parseDouble(myFunctions.formatNumber(drug_volume)))) {
                // The text for this case is set by the reconstitution branch below. A
                // reconstituted drug with a dilution above drug_volume matches none of these branches
                // and keeps the message's earlier visibility.
                opening_calculation_message.setVisibility(View.VISIBLE);
            } else if ((Double.parseDouble(myFunctions.formatNumber(dilution))) < (Double.parseDouble(myFunctions.formatNumber(drug_volume)))) {
                Toast.makeText(getContext(), "Dilution can't be less than the drug final dose !", Toast.LENGTH_SHORT).show();
                return;
            }
            // reconstituted drug: instructions for the further dilution
            if (reconstitution && (Double.parseDouble(myFunctions.formatNumber(dilution))) == (Double.parseDouble(myFunctions.formatNumber(drug_volume)))) {
                opening_calculation_message.setText(Html.fromHtml("Further dilute  <b>" + myFunctions.formatNumber(undiluted_fluid) + " mL </b>of " + drug.getGenericName() + " in <b>" + myFunctions.formatNumber(reconst_fluid) + " mL</b> diluent (saline or dextrose) then infuse <b>" + myFunctions.formatNumber(final_dose) + " mL </b>of the diluted  solution."));
            } else if (reconstitution && (Double.parseDouble(myFunctions.formatNumber(dilution))) > (Double.parseDouble(myFunctions.formatNumber(drug_volume)))) {
                opening_calculation_message.setText(Html.fromHtml("Further dilute  <b>" + myFunctions.formatNumber(undiluted_fluid) + " mL </b>of " + drug.getGenericName() + " in " + myFunctions.formatNumber(reconst_fluid) + " mL of a diluent (saline or dextrose)\n"
                        + "then add <b>" + myFunctions.formatNumber(final_dose) + " mL </b>of the diluted  fluid to <b>" + myFunctions.formatNumber(dilution - drug_volume) + " mL </b> of another solution (saline or dextrose)"));
            }
            // The whole diluted volume runs over the duration in hours, e.g. dilution 50 over 6
            // hours gives about 8.33 mL/hour; the drop rates below follow the same /4, /3 and /1
            // steps as method 1.
            infusion_view.setText(myFunctions.formatNumber(dilution / duration) + " mL/hour");
            // drop rates for 15, 20 and 60 gtt/mL sets
            d15gtt_view.setText(myFunctions.formatNumber(((dilution / duration) / 4)) + " Drop/min");
            sub15gtt_view.setText("( ~ 1 drop/" + myFunctions.formatNumber(60 / ((dilution / duration) / 4)) + " sec )");
            d20gtt_view.setText(myFunctions.formatNumber((dilution / duration) / 3) + " Drop/min");
            sub20gtt_view.setText("( ~ 1 drop/" + myFunctions.formatNumber(60 / ((dilution / duration) / 3)) + " sec )");
            d60gtt_view.setText(myFunctions.formatNumber(dilution / duration) + " Drop/min");
            sub60gtt_view.setText("( ~ 1 drop/" + myFunctions.formatNumber(60 / (dilution / duration)) + " sec )");

        }
        // Reached only after all checks of the active method pass; the result fades in over 300
        // ms.
        result.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.FadeIn)
                .duration(300)
                .playOn(result);


    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Each failed view gets its collated message: inline on an EditText, or as a long toast
        // otherwise.
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(getContext());

            // Display error messages ;)
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public void onPause() {

        // Runs on every pause, zeroing both solvent values on the drug object read from the
        // arguments in onStart.
        drug.setUndiluted_solvent(0);
        drug.setReconst_solvent(0);
        super.onPause();
    }

}
