/*
 * Fragment that, for one stored drug, turns the typed dose and the amount, diluent and timing
 * inputs into preparation instructions, a final concentration, an infusion rate in mL/hour and a
 * drip rate. Each onStart re-finds the views and calls update_drug, which loads the drug, labels
 * the fields for the bolus or the continuous layout, attaches the text watchers and restores the
 * last inputs, so restoring and every later edit go through calculate_dose. The Calculate_dose
 * task does its work in onPostExecute: it reads the three EditTexts, rebuilds temp_drug, fills the
 * result views, saves the inputs to the drug's custom fields and refreshes the drip rate through
 * change_drops_rate. A drug whose perTime contains neither "min" nor "hour" takes the bolus path
 * with a typed duration; the others are spread over a fixed 24 hours. The two override dialogs
 * write derived values back into the input fields, so their results also arrive through the
 * watchers.
 */
package com.dramerex.InfusionsPro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.tooltip.OnDismissListener;
import com.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.List;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground;
import uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal;

import static com.dramerex.InfusionsPro.myFunctions.formatNumber;
import static com.dramerex.InfusionsPro.myFunctions.oneDecimalNumber;
import static com.dramerex.InfusionsPro.myFunctions.removeZero;
import static com.dramerex.InfusionsPro.myFunctions.twoDecimalNumbers;

public class DrugCalculator extends Fragment {

    /**
     * Taken from getView() in onStart and compared with watched_view to decide whether the text
     * watchers still need adding.
     */
    View rootView;
    TextView genericName, result, final_conc, doseUnit_view, minute_drops_text, seconds_drops_text, dose_range_title, dose_range;
    TextView tradeName, concentration, ampules_title, ampules_subtitle, dilution_title, dilution_subtitle, infusion_result_text;
    ImageView method_icon, timing_icon, ampules_icon;
    @NotEmpty
    EditText dose_EditText;
    @NotEmpty
    EditText ampules_EditText;
    @NotEmpty
    EditText dilution_EditText;
    RelativeLayout ampules_trigger, final_conc_wrapper, infusion_wrapper, result_wrapper;
    RelativeLayout edit_drug, clear_dilution, clear_ampules, clear_dose;
    Button edit_conc;
    /**
     * drug is the record that update_drug loads from the database; temp_drug is rebuilt by each
     * calculation as a copy adjusted for the entered diluent and, for continuous drugs, the
     * amount. The concentration dialog and calc_from_rate read temp_drug, so they depend on a
     * calculation having run first.
     */
    Drug drug, temp_drug;
    DatabaseHelper db;
    AnalyticsApplication application;
    LinearLayout drops_layout, inputs_layout, select_ampules, result_root;
    /**
     * True when the amount field counts ampules, false when it holds an amount in the drug's
     * strength unit; enable_ampules keeps it in step with the field title and the "ampules_mode"
     * preference.
     */
    boolean ampules_mode;
    SharedPreferences settings;
    /**
     * Set to true by update_drug when perTime contains neither "min" nor "hour"; it selects the
     * bolus layout, blocks the infusion-rate dialog and keeps the first-use tooltips from showing.
     */
    boolean bolus;
    /**
     * Either "hours" or "minutes" on the bolus path, loaded from custom field 3 and switched by
     * change_timing_to_hours; the calculation divides minutes by 60.
     */
    String duration_unit = "";
    String drug_id;
    LinearLayout test_drops;
    ScrollView scrollView;
    Spinner drops_spinner;
    List<String> drops_list;
    ArrayAdapter<String> dropsAdapter;
    SharedPreferences.Editor editor;

    /**
     * Parsed inputs of the last calculation, with empty fields read as 0. On the bolus path
     * dilution comes from the amount field; on the continuous path it comes from the dilution
     * field, and ampules comes from the amount field.
     */
    Double dilution, ampules, dose;
    /**
     * input_duration is the value as typed; final_duration is the same duration in hours, so 30
     * minutes gives 0.5.
     */
    Double input_duration, final_duration;
    /**
     * Drops per minute and the drip set's drops per mL from the last change_drops_rate call,
     * handed to testDropsDialog.
     */
    Double drops_rate, drops_factor;
    /**
     * The mL/hour figure last shown, kept as formatted text; the infusion-rate dialog pre-fills
     * its field with it.
     */
    String infusion_rate;

    /**
     * Shared by both dialogs: each tap re-inflates the dialog layout and reassigns these, and the
     * Set handlers read userInput at the moment they run.
     */
    EditText userInput;
    TextView override_title, override_subtitle;
    /**
     * The rate last accepted in the infusion-rate dialog.
     */
    String new_rate = "";
    /**
     * The view whose fields already carry the text watchers. onStart runs again each time the
     * screen comes back, and the watchers are added once per view.
     */
    View watched_view;

    int number_of_calcs = 0;    // number of user calculations, decides which tooltip is shown

    /**
     * Converts density-independent pixels to pixels with the current display metrics; on a screen
     * with density 2.0, 10 dp gives 20 px.
     */
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    /**
     * Only inflates the layout; the view lookups and wiring happen in onStart, once getView()
     * returns this view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_drug_calculator, container, false);
    }

    /**
     * Runs every time the fragment becomes visible again, so each lookup, each listener and the
     * call to update_drug are redone on every start; only the text watchers are guarded against
     * being added twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        rootView = getView();
        // Tutorial flags, the tooltip count, ampules_mode, IBW and the drops position all live in
        // this file.
        settings = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // This shared editor is used by the tooltip dismissal handlers and the end of the
        // tutorial, while other writers call settings.edit() afresh.
        editor = settings.edit();

        ampules_title = (TextView) rootView.findViewById(R.id.ampules_title);
        ampules_subtitle = (TextView) rootView.findViewById(R.id.ampules_subtitle);
        dilution_title = (TextView) rootView.findViewById(R.id.dilution_title);
        dilution_subtitle = (TextView) rootView.findViewById(R.id.dilution_subtitle);

        genericName = (TextView) rootView.findViewById(R.id.genericName);
        result = (TextView) rootView.findViewById(R.id.result);
        final_conc = (TextView) rootView.findViewById(R.id.final_conc);
        test_drops = (LinearLayout) rootView.findViewById(R.id.test_drops);
        minute_drops_text = (TextView) rootView.findViewById(R.id.minute_drops_text);
        seconds_drops_text = (TextView) rootView.findViewById(R.id.seconds_drops_text);
        infusion_result_text = (TextView) rootView.findViewById(R.id.infusion_result);
        tradeName = (TextView) rootView.findViewById(R.id.tradeName);
        concentration = (TextView) rootView.findViewById(R.id.concentration);
        dose_range = (TextView) rootView.findViewById(R.id.dose_range);
        dose_range_title = (TextView) rootView.findViewById(R.id.dose_range_title);
        method_icon = (ImageView) rootView.findViewById(R.id.method_icon);
        dose_EditText = (EditText) rootView.findViewById(R.id.dose);
        ampules_EditText = (EditText) rootView.findViewById(R.id.ampules);
        dilution_EditText = (EditText) rootView.findViewById(R.id.dilution);
        doseUnit_view = (TextView) rootView.findViewById(R.id.doseUnit);
        edit_drug = (RelativeLayout) rootView.findViewById(R.id.edit_drug);
        final_conc_wrapper = (RelativeLayout) rootView.findViewById(R.id.final_conc_wrapper);
        edit_conc = (Button) rootView.findViewById(R.id.edit_conc);
        drops_layout = (LinearLayout) rootView.findViewById(R.id.drops_layout);
        inputs_layout = (LinearLayout) rootView.findViewById(R.id.inputs_layout);
        ampules_trigger = (RelativeLayout) rootView.findViewById(R.id.ampules_trigger);
        select_ampules = (LinearLayout) rootView.findViewById(R.id.select_ampules);
        result_root = (LinearLayout) rootView.findViewById(R.id.result_root);
        timing_icon = (ImageView) rootView.findViewById(R.id.timing_icon);
        ampules_icon = (ImageView) rootView.findViewById(R.id.ampules_icon);
        scrollView = (ScrollView) rootView.findViewById(R.id.root_view);
        drops_spinner = (Spinner) rootView.findViewById(R.id.drops_spinner);
        clear_dilution = (RelativeLayout) rootView.findViewById(R.id.clear_dilution);
        clear_ampules = (RelativeLayout) rootView.findViewById(R.id.clear_ampules);
        clear_dose = (RelativeLayout) rootView.findViewById(R.id.clear_dose);
        result_wrapper = (RelativeLayout) rootView.findViewById(R.id.result_wrapper);
        infusion_wrapper = (RelativeLayout) rootView.findViewById(R.id.infusion_wrapper);

        db = DatabaseHelper.getInstance(getContext());
        application = (AnalyticsApplication) getContext().getApplicationContext();   // used to save weight info across app
        // The fragment arguments must carry the drug id under "_id"; update_drug, the database
        // writes and the notes fragment all key on it.
        drug_id = getArguments().getString("_id");

        // Runs before the tooltip checks below because it sets bolus, which they test.
        update_drug();

        /**
         * Tooltips shown on the first uses
         */
        number_of_calcs = settings.getInt("number_of_calcs", 0);


        // The stored count works as a tutorial stage: material_prompt_edit_drug sets it to 1,
        // dismissing the ampules tooltip sets 2, and dismissing the infusion tooltip sets 3, after
        // which neither tooltip is shown. Bolus drugs never get either tooltip.
        if(number_of_calcs < 3){
            if(!bolus && number_of_calcs == 1){ // aim for ampules
                new Tooltip.Builder(ampules_trigger)
                        .setText("Click to change to 'mg'")
                        .setBackgroundColor(getResources().getColor(R.color.colorAccent))
                        .setTextColor(getResources().getColor(R.color.white))
                        .setCornerRadius(10f)
                        .setCancelable(true)
                        .setOnDismissListener(new OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                // Dismissing moves the stage on, so the next start shows the
                                // infusion-rate tooltip instead.
                                editor.putInt("number_of_calcs", 2).apply();
                            }
                        })
                        .show();

                }
            else if(!bolus && number_of_calcs == 2 && infusion_wrapper.getVisibility()==View.VISIBLE){ // aim for infuse by rate
                // Shown only while infusion_wrapper is visible, so the tooltip never points at a
                // hidden panel; dismissing it sets stage 3 and ends the sequence.
                new Tooltip.Builder(infusion_wrapper)
                        .setText("Click to calculate dose based on infusion rate")
                        .setBackgroundColor(getResources().getColor(R.color.colorAccent))
                        .setTextColor(getResources().getColor(R.color.white))
                        .setCornerRadius(10f)
                        .setCancelable(true)
                        .setOnDismissListener(new OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                editor.putInt("number_of_calcs", 3).apply();
                            }
                        })
                        .show();
            }
        }


        myFunctions.touchView(infusion_wrapper, 0.5f);
        myFunctions.touchView(edit_drug, 0.5f);

        // Continuous drugs get the gradient on the tappable rate panel; bolus drugs get a flat
        // primary colour, matching the toast they get on tap.
        if(!bolus){
            infusion_wrapper.setBackground(getResources().getDrawable(R.drawable.drug_calc_gradient));
        } else {
            infusion_wrapper.setBackground(null);
            infusion_wrapper.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }

        infusion_wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rate-to-dose conversion exists only for continuous drugs, so bolus drugs get an
                // explanation instead of the dialog.
                if(bolus){
                    Toast.makeText(getContext(),
                            "Calculation based on 'Infusion rate' is only available with continuously infused drugs, not bolus drugs. "
                                    ,
                            Toast.LENGTH_LONG).show();
                } else {
                    // A fresh dialog view is inflated on each tap, reusing the override layout
                    // with its subtitle hidden.
                    LayoutInflater li = LayoutInflater.from(getContext());
                    View promptsView = li.inflate(R.layout.dialog_override_increment, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setView(promptsView);
                    userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
                    userInput.setText(new_rate);

                    override_title = (TextView) promptsView.findViewById(R.id.textView1);
                    override_subtitle = (TextView) promptsView.findViewById(R.id.textView2);
                    override_subtitle.setVisibility(View.GONE);

                    // The field is emptied and then filled with the last computed infusion_rate,
                    // which replaces the new_rate text set just above.
                    override_title.setText("Input the new infusion rate:");
                    userInput.setText("");
                    userInput.append(infusion_rate);

                    builder
                            .setCancelable(false)
                            .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // calc_from_rate writes the derived dose into the dose field,
                                    // whose watcher then reruns the whole calculation and
                                    // refreshes the shown rate.
                                    new_rate = userInput.getText().toString().trim();
                                    calc_from_rate(new_rate);

                                    // Hiding the keyboard waits 200 ms on edit_drug's queue, so it
                                    // runs after this click handler has returned.
                                    edit_drug.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(dose_EditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                        }
                                    },200);
                                }
                            })
                            .setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {
                                            dialog.cancel();
                                        }
                                    });
                    // The builder is not cancelable, so this dialog closes only through Set or
                    // Cancel.
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });

        // Lets the user type a target final concentration and back-calculates the value for the
        // amount field from it through temp_drug.
        edit_conc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                LayoutInflater li = LayoutInflater.from(getContext());
                View promptsView = li.inflate(R.layout.dialog_override_increment, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setView(promptsView);
                userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);

                override_title = (TextView) promptsView.findViewById(R.id.textView1);
                override_subtitle = (TextView) promptsView.findViewById(R.id.textView2);
                override_subtitle.setVisibility(View.VISIBLE);

                // The unit and the starting value come from temp_drug, so this dialog needs a
                // calculation to have run since the screen started.
                override_subtitle.setText(temp_drug.final_conc_unit);
                override_subtitle.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));

                override_title.setText("Input the new concetration:");
                userInput.setText("");
                userInput.append(twoDecimalNumbers(temp_drug.getFinal_conc()));

                // set dialog message
                builder
                        .setCancelable(false)
                        .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Bolus drugs turn the entered concentration into a diluent
                                // volume. Continuous drugs switch to strength-unit mode first, so
                                // the value written is an amount rather than an ampule count.
                                // Either write fires the ampules TextWatcher. An empty entry or
                                // a lone "." is not a concentration and changes nothing.
                                String new_conc = userInput.getText().toString().trim();
                                boolean number = !new_conc.matches("") && !new_conc.matches("\\.");
                                if(number && bolus){
                                    ampules_EditText.setText("");
                                    // getDilution_from_Diluted_Bolus turns the concentration into
                                    // a diluent volume, which on the bolus path is what the amount
                                    // field holds.
                                    ampules_EditText.append( temp_drug.getDilution_from_Diluted_Bolus(Double.parseDouble( userInput.getText().toString() )) + "");
                                    ampules_EditText.requestFocus();
                                }else if(number){
                                    enable_ampules(false);
                                    ampules_EditText.setText("");
                                    ampules_EditText.append( temp_drug.getMG_from_Diluted_Maintenance(Double.parseDouble( userInput.getText().toString() )) + "");
                                    ampules_EditText.requestFocus();
                                }

                                // Same delayed keyboard hide as in the infusion-rate dialog.
                                edit_drug.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(dose_EditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                    }
                                },200);


                            }
                        })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        dialog.cancel();
                                    }
                                });

                // create alert dialog
                AlertDialog alertDialog = builder.create();

                // show it
                alertDialog.show();

            }

        });

        // if this is 1st time
        if(settings.getBoolean("TUT_CALC", true)){

            // Waits 500 ms before the first tutorial prompt; isResumed skips it if the fragment
            // was left in the meantime, and the casts require the host activity to be DrugsList.
            edit_drug.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(isResumed()){
                        new MaterialTapTargetPrompt.Builder((DrugsList) getContext())
                                .setTarget(((DrugsList) getContext()).findViewById(R.id.inputs_layout))
                                .setPrimaryText("INPUT FIELDS")
                                .setSecondaryText("Once you enter a dosage, it will be calculated automatically")
                                .setPromptFocal(new RectanglePromptFocal())
                                .setPromptBackground(new RectanglePromptBackground())
                                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                                    @Override
                                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                                        // continue with the next prompt once this one is done
                                        if (state == 3 || state == 6) {
                                            material_prompt_edit_drug();
                                        }
                                    }
                                })
                                .show();
                    }

                }
            }, 500);
        }
    }

    /**
     * Second tutorial prompt, pointing at the edit button. When it reports either finishing state
     * it turns off TUT_CALC, so the tutorial does not repeat, and sets the tooltip stage to 1,
     * which lets the next start show the ampules tooltip for a continuous drug.
     */
    void material_prompt_edit_drug(){
        new MaterialTapTargetPrompt.Builder((DrugsList) getContext())
                .setTarget(((DrugsList) getContext()).findViewById(R.id.edit_drug))
                .setPrimaryText("EDIT DRUG DETAILS")
                .setSecondaryText("Name, Concentration, Dosage, Notes ...")
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                        if (state == 3 || state == 6) {
                            dose_EditText.hasFocus();
                            settings.edit().putBoolean("TUT_CALC", false).apply();

                            editor.putInt("number_of_calcs", 1).apply();
                        }
                    }
                })
                .show();
    }

    /**
     * Every input change ends up here; each call starts a new task, and each task reads the fields
     * as they are when its onPostExecute runs.
     */
    void calculate_dose() {
        new Calculate_dose().execute();
    }

    /**
     * doInBackground does nothing, so the task only defers the work to onPostExecute on the main
     * thread, where all reading of fields and updating of views happens.
     */
    class Calculate_dose extends AsyncTask<String , String, String> {
        @Override
        protected String doInBackground(String... args) {

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Reads the three inputs, builds temp_drug, chooses the instruction text, saves the inputs
         * to the database and updates the drip rate. The result panels are all made visible first
         * and then hidden case by case below.
         */
        @Override
        protected void onPostExecute(String s) {
            /**
             * display computed results
             */

            result.setVisibility(View.VISIBLE);
            final_conc_wrapper.setVisibility(View.VISIBLE);
            result_root.setVisibility(View.VISIBLE);
            infusion_wrapper.setVisibility(View.VISIBLE);
            drops_layout.setVisibility(View.VISIBLE);

            // continuous infusion or not?
            if (!drug.getPerTime().contains("min") && !drug.getPerTime().contains("hour")) {
                // Volume of diluent, range (0 to unlimited)
                if(ampules_EditText.getText()==null || ampules_EditText.getText().toString().matches("")){
                    dilution = 0D;
                } else {
                    dilution = (Double.parseDouble(ampules_EditText.getText().toString()));
                }
                // Duration as input
                if(dilution_EditText.getText()==null || dilution_EditText.getText().toString().matches("")){
                    input_duration = 0D;
                } else {
                    input_duration = (Double.parseDouble(dilution_EditText.getText().toString()));
                    // convert input duration to hours if it's minutes
                    if(duration_unit.matches("minutes")){
                        // From here on the duration is in hours: 45 minutes becomes 0.75, so 15 mL
                        // over 45 minutes later gives 15 / 0.75 = 20 mL/hour.
                        final_duration = input_duration / 60;
                    } else {
                        final_duration = input_duration;
                    }
                }

                // Volume of drug to be given
                if(dose_EditText.getText()==null || dose_EditText.getText().toString().matches("")){
                    dose = 0D;
                } else {
                    dose = Double.parseDouble(dose_EditText.getText().toString());
                }

                // temp_drug is a modified drug by dilution and duration.

                temp_drug = new Drug();
                temp_drug.setSolvent( dilution + "");  // store diluent in solvent's place
                temp_drug.setOriginal_solvent(drug.getSolvent());

                temp_drug.setStrength( drug.getStrength() + ""); // just copy drug's strength
                temp_drug.setSolventUnit(drug.getSolventUnit());
                temp_drug.setStrengthUnit(drug.getStrengthUnit());

                temp_drug.setFreq(drug.getFreq()+"");
                temp_drug.setPerTime(drug.getPerTime());

                temp_drug.setMinDose(drug.getMinDose() + "");
                temp_drug.setMaxDose(drug.getMaxDose() + "");
                temp_drug.setIncDose(drug.getIncDose() + "");

                temp_drug.setDoseUnit(drug.getDoseUnit());
                // Both drugs get the entered dose, and drug.finalDose() is then used below as the
                // volume of drug in mL for that dose.
                drug.overrideCurrentDose(dose);
                temp_drug.overrideCurrentDose(dose);

                temp_drug.setWeight(drug.getWeight());

                // A diluent volume smaller than the drug's own volume is rejected, but only when
                // both dilution and dose are entered; 12 mL of drug made up to 10 mL shows this
                // error quoting 12 mL.
                if ( (drug.finalDose() > dilution) && (dilution!=0) && (dose!=0) ) {

                    result.setText(Html.fromHtml("Dilution can't be less than total volume of the drug itself" +
                            " ( <b>" + oneDecimalNumber(drug.finalDose()) + " mL </b>)"));

                    final_conc_wrapper.setVisibility(View.GONE);
                    infusion_wrapper.setVisibility(View.GONE);
                    drops_layout.setVisibility(View.GONE);
                } else {

                    /**
                     * Accepted calculation results
                     */


                    if((dilution == 0) && (dose == 0) && (input_duration == 0) || (dose == 0)){
                        // The condition reduces to dose being zero, so with no dose the
                        // instruction, rate and drip panels are all hidden whatever the other
                        // fields hold.
                        result_wrapper.setVisibility(View.GONE);
                        drops_layout.setVisibility(View.GONE);
                        infusion_wrapper.setVisibility(View.GONE);
                    } else {
                        result_wrapper.setVisibility(View.VISIBLE);
                        infusion_wrapper.setVisibility(View.VISIBLE);
                        drops_layout.setVisibility(View.VISIBLE);
                    }

                    // No diluent, infuse over the given duration
                    if ((dilution == 0) && (input_duration != 0)) {
                        // No diluent but a duration: the neat drug volume runs over that duration,
                        // so 5 mL over 30 minutes gives 5 / 0.5 = 10 mL/hour.
                        result.setText(Html.fromHtml("Infuse  " + "<b>" + oneDecimalNumber(drug.finalDose()) + " mL " + " </b>" +  " of " +
                                drug.getGenericName() + "  over " +
                                "" + oneDecimalNumber(input_duration) + " " + duration_unit));
                        final_conc_wrapper.setVisibility(View.GONE);

                        infusion_rate = oneDecimalNumber(drug.finalDose() / final_duration);
                        infusion_result_text.setText("Infusion rate: "+ infusion_rate + " mL/hour");
                    } else if (input_duration == 0 && dilution != 0 && dose!=0 && dilution != drug.finalDose()){
                        result.setText(Html.fromHtml("Dilute  " + "<b>" + oneDecimalNumber(drug.finalDose()) + " mL " + " </b>" +  " of " +
                                drug.getGenericName() + "  up to  " +
                                "<b>" + oneDecimalNumber(dilution) + " mL" + " </b>" +  " of a diluent "));
                        final_conc.setText(Html.fromHtml("Final concentration: " + "<b>" + temp_drug.getDilutedBolusConcentration() + "</b>"));
                        // no duration, so no infusion rate
                        infusion_wrapper.setVisibility(View.GONE);
                        drops_layout.setVisibility(View.GONE);

                    } else if(input_duration != 0 && dilution != 0) {
                        // Diluent and duration both set: the whole diluted volume runs over the
                        // duration, so 100 mL over 2 hours gives 50 mL/hour.
                        result.setText(Html.fromHtml("Dilute  " + "<b>" + oneDecimalNumber(drug.finalDose()) + " mL " + " </b>" +  " of " +
                                drug.getGenericName() + "  up to  " +
                                "<b>" + oneDecimalNumber(dilution) + " mL" + " </b>" +  " of a diluent "));

                        final_conc.setText(Html.fromHtml("Final concentration: " + "<b>" + temp_drug.getDilutedBolusConcentration() + "</b>"));

                        // infuse rate
                        infusion_rate = oneDecimalNumber(dilution / final_duration);
                        infusion_result_text.setText("Infusion rate: "+ infusion_rate + " mL/hour");
                    } else {
                        // Reached when there is no duration and either no diluent, no dose, or a
                        // diluent equal to the drug volume.
                        display_dose();
                    }

                    // Saved under the same custom fields that update_drug restores for bolus
                    // drugs: field 1 is the diluent volume and field 2 the duration as typed,
                    // whose unit is kept in field 3.
                    db.setCustom_field_1(drug.getDrug_id(), dilution);
                    db.setCustom_field_2(drug.getDrug_id(), input_duration);
                    db.setCustom_dose(drug.getDrug_id(), dose);

                    // Re-registers the spinner listener with the bolus flag so later picks use the
                    // same formula, then refreshes the drip rate for the current pick. This comes
                    // after the database writes, so the drug volume that change_drops_rate puts in
                    // place of a zero dilution is not saved.
                    setup_drops_spinner(true);
                    change_drops_rate(true, drops_spinner.getSelectedItemPosition());

                }


            } else {

                /**
                 * Diluting MG to become millilitres and used to be infused over 24 hrs.
                 */

                // Ampules, range (0 to unlimited)
                if (ampules_EditText.getText() == null || ampules_EditText.getText().toString().matches("")) {
                    ampules = 0D;
                } else {
                    ampules = (Double.parseDouble(ampules_EditText.getText().toString()));
                }

                // Volume of diluent, range (0 to unlimited)
                if (dilution_EditText.getText() == null || dilution_EditText.getText().toString().matches("")) {
                    dilution = 0D;
                } else {
                    dilution = (Double.parseDouble(dilution_EditText.getText().toString()));
                }

                // Dose
                if (dose_EditText.getText() == null || dose_EditText.getText().toString().matches("")) {
                    dose = 0D;
                } else {
                    dose = Double.parseDouble(dose_EditText.getText().toString());
                }

                // temp_drug models the prepared bag: the diluent volume becomes its solvent and
                // the total drug amount its strength. Appending "0" keeps the text a valid number,
                // so 250.0 becomes "250.00". In ampules mode 2 ampules of strength 40 give 80; in
                // strength mode the amount is used as typed.
                temp_drug = new Drug();
                temp_drug.setSolvent(dilution + "0");  // store diluent in solvent's place

                if (ampules_mode) {
                    temp_drug.setStrength(ampules * drug.getStrength() + "0");
                } else {
                    temp_drug.setStrength(ampules + "");
                }

                temp_drug.setSolventUnit(drug.getSolventUnit());
                temp_drug.setStrengthUnit(drug.getStrengthUnit());

                temp_drug.setFreq(drug.getFreq() + "");
                temp_drug.setPerTime(drug.getPerTime());

                temp_drug.setMinDose(drug.getMinDose() + "");
                temp_drug.setMaxDose(drug.getMaxDose() + "");
                temp_drug.setIncDose(drug.getIncDose() + "");

                temp_drug.setDoseUnit(drug.getDoseUnit());
                temp_drug.overrideCurrentDose(dose);
                drug.overrideCurrentDose(dose);

                temp_drug.setWeight(drug.getWeight());

                // With a dose and a diluent but no amount, ampules mode assumes one ampule and
                // shows the hint 1; strength mode uses the stock strength as the amount and shows
                // the hint 0.
                if ((dose != 0) && (dilution != 0) && (ampules == 0) && ampules_mode) {
                    ampules = 1D;
                    temp_drug.setStrength(ampules * drug.getStrength() + "0");
                    ampules_EditText.setHint("1");
                }
                if ((dose != 0) && (dilution != 0) && (ampules == 0) && !ampules_mode) {
                    ampules = 0D;
                    temp_drug.setStrength(drug.getStrength() + "0");
                    ampules_EditText.setHint("0");
                }

                // As on the bolus path, this reduces to hiding the panels whenever the dose is
                // zero.
                if((dilution == 0) && (dose == 0) || (dose == 0)){
                    result_wrapper.setVisibility(View.GONE);
                    infusion_wrapper.setVisibility(View.GONE);
                    drops_layout.setVisibility(View.GONE);
                } else {
                    result_wrapper.setVisibility(View.VISIBLE);
                    infusion_wrapper.setVisibility(View.VISIBLE);
                    drops_layout.setVisibility(View.VISIBLE);
                }

                // Notification for dilution lower than total volume of drugs
                if (ampules_mode && (ampules * drug.solvent > dilution) && (dilution != 0)) {
                    // In ampules mode the diluent must hold the ampules' own volume: 3 ampules of
                    // 5 mL need at least 15 mL, so a 10 mL dilution is rejected here.
                    result.setText(Html.fromHtml("Dilution can't be less than total volume of the drug itself" +
                            " ( <b>" + oneDecimalNumber(ampules * drug.solvent) + " mL </b>)"));

                    final_conc_wrapper.setVisibility(View.GONE);
                    infusion_wrapper.setVisibility(View.GONE);
                    drops_layout.setVisibility(View.GONE);
                } else if (dilution == 0) {
                    result.setText(Html.fromHtml("Infuse " + "<b>" + oneDecimalNumber(drug.finalDose()) + " mL" + " </b>" +
                            drug.getGenericName() + " non-diluted over " +
                            " <b>24</b> hours"));
                    final_conc_wrapper.setVisibility(View.GONE);

                    infusion_rate = oneDecimalNumber(drug.finalDose() / 24.0);
                    infusion_result_text.setText("Infusion rate: " + infusion_rate + " mL/hour");
                } else {   // dilution != 0
                    // The rate divides temp_drug's finalDose, built from the bag's amount and
                    // diluent, over 24 hours, so it reflects the dilution rather than the neat
                    // drug.
                    if (ampules_mode) {
                        result.setText(Html.fromHtml("Dilute  " + "<b>" + oneDecimalNumber(ampules) + " ampules " + " </b>" + " of " +
                                drug.getGenericName() + "  up to  " +
                                "<b>" + oneDecimalNumber(dilution) + " mL" + " </b>" + " of a diluent "));
                        final_conc.setText(Html.fromHtml("Final concentration: " + "<b>" + temp_drug.getDilutedConcentration() + "</b>"));

                        infusion_rate = oneDecimalNumber(temp_drug.finalDose() / 24);
                        infusion_result_text.setText("Infusion rate: "+ infusion_rate + " mL/hour");
                    } else { // strength given in mg instead of ampules
                        // The amount is turned into a withdrawal volume from the stock
                        // concentration: 80 mg from a stock of 40 mg per 2 mL is 80 × 2 / 40 = 4
                        // mL.
                        if (ampules > 0) {
                            result.setText(Html.fromHtml("Withdraw  " +
                                    "<b>" + removeZero(ampules + "") + " " + drug.getStrengthUnit() + "   </b>" +
                                    " ( " + formatNumber((ampules * drug.getSolvent() / drug.getStrength())) + " mL ) of " +
                                    drug.getGenericName() +
                                    "  then dilute up to  " +
                                    "<b>" + oneDecimalNumber(dilution) + " mL" + " </b>" + " of a diluent "));
                            final_conc.setText(Html.fromHtml("Final concentration: " + "<b>" + temp_drug.getDilutedConcentration() + "</b>"));

                            infusion_rate = oneDecimalNumber(temp_drug.finalDose() / 24);
                            infusion_result_text.setText("Infusion rate: "+ infusion_rate + " mL/hour");

                            // Checked after the texts are set, so its message replaces them;
                            // returning here skips the database writes and the drip update below,
                            // which leaves the previously saved inputs in place.
                            if( (ampules * drug.getSolvent() / drug.getStrength()) > dilution){
                                result.setText("Dilution is less than the drug itself" + " (" + formatNumber(ampules * drug.getSolvent() / drug.getStrength()) + " mL)"  );
                                infusion_wrapper.setVisibility(View.GONE);
                                drops_layout.setVisibility(View.GONE);
                                return;
                            }
                        } else {
                            // In strength mode with no amount there is nothing to withdraw, so
                            // every result panel is hidden.
                            result_wrapper.setVisibility(View.GONE);
                            drops_layout.setVisibility(View.GONE);
                            infusion_wrapper.setVisibility(View.GONE);
                        }
                    }
                }

                // Only one of custom fields 1 and 4 is nonzero at a time: field 1 holds an ampule
                // count and field 4 a strength-unit amount, and update_drug restores whichever one
                // matches the current mode.
                if (ampules_mode) {
                    db.setCustom_field_1(drug.getDrug_id(), ampules);
                    db.setCustom_field_4(drug.getDrug_id(), 0D);
                } else {
                    db.setCustom_field_4(drug.getDrug_id(), ampules);
                    db.setCustom_field_1(drug.getDrug_id(), 0D);
                }

                // On this path field 2 holds the diluent volume rather than a duration.
                db.setCustom_field_2(drug.getDrug_id(), dilution);
                db.setCustom_dose(drug.getDrug_id(), dose);

                setup_drops_spinner(false);
                change_drops_rate(false, drops_spinner.getSelectedItemPosition());
            }
        }
    }

    /**
     * Used for a neat bolus dose, and also directly by the dose watcher to show a result before
     * the queued calculation runs.
     */
    void display_dose(){
        result.setText(Html.fromHtml("<b>Infuse " + oneDecimalNumber(drug.finalDose()) + " mL (non-diluted) " + "</b>"));
        final_conc_wrapper.setVisibility(View.GONE);
        infusion_wrapper.setVisibility(View.GONE);
        drops_layout.setVisibility(View.GONE);
    }

    /**
     * Loads the drug by drug_id and prepares the screen for it: picks the bolus or continuous
     * layout, wires the edit, toggle, clear and spinner controls, adds the text watchers once per
     * view and refills the inputs from the saved custom fields, which sets off the first
     * calculation through those watchers.
     */
    public void update_drug(){
        drug = db.view_drug(drug_id);

        // Bolus drugs have no ampule toggle; continuous drugs restore the saved mode, defaulting
        // to ampules.
        if (!drug.getPerTime().contains("min") && !drug.getPerTime().contains("hour")) {

            select_ampules.setBackgroundColor(getResources().getColor(R.color.white));
        } else {

            if(settings.getBoolean("ampules_mode", true)){
                ampules_mode = true;
                enable_ampules(true);
            } else {
                ampules_mode = false;
                enable_ampules(false);
            }

        }

        // check limit, user can upgrade to have unlimited edit
        edit_drug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // accept unlimited edits, only if isSelected
                if (!myFunctions.isSelected(getContext()) && myFunctions.freeEditsReached(getContext())) {

                    // Access to editing depends on myFunctions.isSelected and the free-edit
                    // counter: without isSelected and with freeEditsReached the buy dialog opens,
                    // without isSelected otherwise a notice shows the remaining edits, and with
                    // isSelected the editor opens directly.
                    buyDialog dialog = new buyDialog();
                    Bundle args = new Bundle();
                    args.putString("message", "Limit reached. Buy the PRO version for UNLIMITED drugs editing.");
                    dialog.setArguments(args);

                    dialog.show(getFragmentManager(), "buy");

                } else if (!myFunctions.isSelected(getContext())) {

                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((DrugsList) getActivity()).edit_drug(drug_id);
                                    break;

                                case DialogInterface.BUTTON_NEUTRAL:
                                    new buyDialog().show(getFragmentManager(), "buy");

                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    // The count shown is 7 minus getFreeEdits, so 3 used edits read "Only 4"; Ok
                    // still opens the editor, while Buy now opens the buy dialog.
                    builder.setMessage("Only " + (7 - myFunctions.getFreeEdits(getContext()).intValue()) + " free drugs edits are still available. Buy the PRO version for UNLIMITED drugs editing. ")
                            .setPositiveButton("Ok", dialogClickListener)
                            .setNeutralButton("Buy now", dialogClickListener)
                            .show();

                } else
                    ((DrugsList) getActivity()).edit_drug(drug_id);

            }
        });

        // load weight settings and process
        FinalWeight finalWeight = new FinalWeight(application.getWeight_bundle(), settings.getBoolean("IBW", false));
        // The drug's weight comes from the app-wide weight bundle, with the IBW preference passed
        // to FinalWeight; it is set before any calculation so dose volumes use it.
        drug.setWeight(finalWeight.getFinalWeight());

        genericName.setText(drug.getGenericName());
        tradeName.setText(drug.getTradeName());
        if ((drug.getTradeName() == null) || drug.getTradeName().matches("")) {
            tradeName.setVisibility(View.GONE);
        } else {
            tradeName.setVisibility(View.VISIBLE);
        }
        concentration.setText(drug.getConcentration());

        // Chooses between a single preset dose and a min–max range for the label.
        if ((Double.valueOf(drug.getMaxDose()) == null) || (drug.getMaxDose() == drug.getMinDose())) {
            dose_range_title.setText("Preset Dose: ");
            dose_range.setText(removeZero(drug.getMinDose() + " "));
        } else {
            dose_range_title.setText("Dose Range: ");
            dose_range.setText(removeZero(drug.getMinDose() + "") + " - " + removeZero(drug.getMaxDose() + " "));
        }

        if ( !drug.getPerTime().matches("single") &&
                !drug.getPerTime().matches("bolus") ) {
            String divided = "";
            // Scheduled doses get " divided" when a daily dose is split (frequency other than 24)
            // and a " qNh" interval unless the unit is per minute or hour; unit "mg", perTime
            // "day" and frequency 8 give " mg/day divided q8h".
            if (drug.getPerTime().contains("day") && (drug.getFreq() != 24)) {
                divided = " divided";
            }
            String q = "";
            if (drug.getPerTime().contains("min") || drug.getPerTime().contains("hour")) {
                q = "";
            } else {
                q = " q" + drug.getFreq().intValue() + "h";
            }
            dose_range.append(" " + drug.getDoseUnit() + "/" + drug.getPerTime() + divided + q);

            doseUnit_view.setText(drug.getDoseUnit() + "/" + drug.getPerTime());

        } else {
            doseUnit_view.setText(drug.getDoseUnit() + "/dose");
            dose_range.append(" " + drug.getDoseUnit() + "/dose (bolus)");
        }

        // continuous infusion or not?
        if (!drug.getPerTime().contains("min") && !drug.getPerTime().contains("hour")) {

            // ampules field used as dilution
            ampules_title.setText("Dilution");
            // On the bolus path the amount field is relabelled as the diluent volume and the
            // dilution field as the duration, and the rest of the code reads them with these
            // meanings.
            ampules_title.setTextColor(getResources().getColor(R.color.black));
            ampules_subtitle.setText("millilitres");

            // duration
            dilution_title.setText("Duration");
            dilution_subtitle.setText(drug.getCustom_field_3());

            duration_unit = drug.getCustom_field_3();

            bolus = true;

            method_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_fast_forward_black_24dp));

            timing_icon.setVisibility(View.VISIBLE);
            ampules_icon.setVisibility(View.GONE);


            // Only bolus drugs get the tappable minutes/hours switch.
            setup_bolus_duration();

        } else {

            method_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_all_inclusive_black_24dp));

            timing_icon.setVisibility(View.GONE);
            ampules_icon.setVisibility(View.VISIBLE);

            // toggle between ampules and strength unit on click
            ampules_trigger.setOnClickListener(new View.OnClickListener() {
                // Switching units clears the amount and its saved field 4, since a number typed as
                // ampules means something else in strength units; the current title decides which
                // way to switch.
                @Override
                public void onClick(View view) {
                    ampules_EditText.setText("");
                    db.setCustom_field_4(drug_id, 0.0);
                    if (ampules_title.getText().toString().matches("Ampules")) {
                        enable_ampules(false);
                    } else {
                        enable_ampules(true);
                    }

                    calculate_dose();
                }
            });
        }

        boolean new_view = watched_view != rootView;
        watched_view = rootView;
        //dilution
        if (new_view) dilution_EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the clear button only while there is text. A lone "." does not recalculate
                // because Double.parseDouble(".") throws NumberFormatException.
                if (s.toString().matches("")) {
                    clear_dilution.setVisibility(View.GONE);
                } else
                    clear_dilution.setVisibility(View.VISIBLE);

                if (!s.toString().matches("\\."))
                    calculate_dose();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        dose_EditText.requestFocus();

        if (new_view) dose_EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // An empty dose hides the result at once; the queued calculation below also hides
                // the other panels.
                if (s.toString().matches("")) {
                    clear_dose.setVisibility(View.GONE);
                    result_wrapper.setVisibility(View.GONE);
                } else {
                    // Scrolls the results into view as soon as a dose is typed.
                    scrollView.scrollTo(0, method_icon.getBottom());
                    // For bolus drugs the neat volume is shown at once from the typed dose;
                    // calculate_dose replaces this text when its onPostExecute runs.
                    if (!drug.getPerTime().contains("min") && !drug.getPerTime().contains("hour")) {
                        if (!(s.toString().matches("\\."))) {
                            drug.overrideCurrentDose(Double.parseDouble(s.toString()));
                            display_dose();
                            result_wrapper.setVisibility(View.VISIBLE);
                        } // handle first dot
                    }

                    clear_dose.setVisibility(View.VISIBLE);
                }
                if (!s.toString().matches("\\.")) {
                    calculate_dose();

                    // inform user if the dose is out of range
                    if (!s.toString().matches("")) {
                        // The dose range turns red when the typed dose is above the maximum or
                        // below the minimum, such as 12 against a range of 2 to 10.
                        if ((Double.parseDouble(s.toString()) > drug.getMaxDose()) || (Double.parseDouble(s.toString()) < drug.getMinDose()))
                            dose_range.setTextColor(getResources().getColor(R.color.red));
                        else
                            dose_range.setTextColor(getResources().getColor(R.color.colorPrimary));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Ampules
        if (new_view) ampules_EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same pattern as the dilution watcher: the clear button follows the text, and a
                // lone "." does not recalculate.
                if (s.toString().matches("")) {
                    clear_ampules.setVisibility(View.GONE);
                } else {
                    clear_ampules.setVisibility(View.VISIBLE);
                }

                if (!s.toString().matches("\\.")) {
                    calculate_dose();

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // type done in Duration changes focus to dose and close keyboard
        dilution_EditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter key or the Done action recalculates, moves focus to the dose
                // field and hides the keyboard.
                if (event != null&& (event.getKeyCode() ==KeyEvent.KEYCODE_ENTER)
                        ||(actionId == EditorInfo.IME_ACTION_DONE)) {

                    calculate_dose();

                    dilution_EditText.clearFocus();
                    dose_EditText.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(dose_EditText.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);//hidesoftkeyboard here
                }
                // Returning false leaves the event unconsumed, so the default editor action
                // handling still runs.
                return false;
            }
        });

        // restore last inputs
        if (!drug.getPerTime().contains("min") && !drug.getPerTime().contains("hour")) {
            // Restoring happens after the watchers are attached, so each setText below sets off a
            // recalculation. A saved zero means nothing was stored and leaves the field as it is;
            // for bolus drugs field 1 is the diluent volume.
            if (drug.getCustom_field_1() != 0) {
                ampules_EditText.setText(removeZero( drug.getCustom_field_1() + ""  ));
            }
        }
        else {
            // For continuous drugs only the field that matches the current mode is restored;
            // otherwise the amount field is emptied.
            if( (drug.getCustom_field_1() != 0) && ampules_mode ){
                ampules_EditText.setText(removeZero( drug.getCustom_field_1() + ""  ));
            } else if ( (drug.getCustom_field_4() != 0) && !ampules_mode ){
                ampules_EditText.setText(removeZero( drug.getCustom_field_4() + ""  ));
            } else {
                ampules_EditText.setText("");
            }
        }

        if (drug.getCustom_dose() != 0) {
            dose_EditText.setText("");
            dose_EditText.append(removeZero( drug.getCustom_dose() + ""  ));
        }
        if (drug.getCustom_field_2() != 0) {
            dilution_EditText.setText(removeZero( drug.getCustom_field_2() + ""  ));
        }


        // Clearing goes through setText, so the field's watcher hides the clear button and
        // recalculates.
        clear_dose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dose_EditText.setText("");
            }
        });

        clear_ampules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ampules_EditText.setText("");
            }
        });

        clear_dilution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dilution_EditText.setText("");
            }
        });

        /**
         * Drops calculations
         */
        // drops rate spinner: Set up with custom arraylist and set position to saved state
        drops_list = new ArrayList<String>();
        // Positions 0 to 3 match the drops_factor values 10, 15, 20 and 60 set in
        // change_drops_rate, so this order and that switch must change together.
        drops_list.add("10 dpm");
        drops_list.add("15 dpm");
        drops_list.add("20 dpm");
        drops_list.add("60 dpm");

        dropsAdapter = new ArrayAdapter<String>(getContext(),R.layout.spinner_dropdown_item,drops_list);
        dropsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        drops_spinner.setAdapter(dropsAdapter);
        // Restores the saved position; the listener that saves new picks is attached later by
        // setup_drops_spinner during a calculation.
        drops_spinner.setSelection(settings.getInt("DROPS_DPM", 0));

        // test drops button
        myFunctions.touchView(test_drops, 0.4f);
        test_drops.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the rate and factor from the last change_drops_rate call, so the test
                // dialog reflects the last calculation.
                testDropsDialog dialog = new testDropsDialog();
                Bundle args = new Bundle();
                args.putDouble("drops_rate", drops_rate);
                args.putDouble("drops_factor", drops_factor);
                dialog.setArguments(args);

                dialog.show(getFragmentManager(), "likeDialog");
            }
        });


        // Each update_drug, and so each start, replaces the notes panel with a fresh
        // NotesFragment.
        setup_notes();

    }

    /**
     * Switches the amount field between an ampule count (true) and a strength-unit amount (false),
     * keeping ampules_mode, the icon rotation, the field title and the saved preference in step.
     * The title set here is what the ampules_trigger click compares with "Ampules".
     */
    void enable_ampules(boolean enabled) {
        if( !enabled ){
            ampules_icon.setRotation( -90 );
            ampules_mode = false;
            settings.edit().putBoolean("ampules_mode", false).apply();
            ampules_title.setText(drug.getStrengthUnit());
        } else {
            ampules_icon.setRotation( 90 );
            ampules_title.setText("Ampules");
            ampules_mode = true;
            settings.edit().putBoolean("ampules_mode", true).apply();
        }
    }

    /**
     * Re-registered on each calculation so the listener captures the current bolus flag; each pick
     * is saved as DROPS_DPM and recomputed at once.
     */
    void setup_drops_spinner(final boolean bolus) {
        // check spinner option click
        drops_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                settings.edit().putInt("DROPS_DPM", position).apply();
                change_drops_rate(bolus, position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Converts the mL/hour implied by the last calculation into drops per minute for the drip set
     * at position selected. Dividing mL/hour by 60 and multiplying by drops per mL gives the
     * divisors used: 10 gives /6, 15 gives /4, 20 gives /3 and 60 gives /1. Results go to the two
     * texts and to drops_rate and drops_factor.
     */
    void change_drops_rate(boolean bolus, int selected) {

        if( bolus ){
            // With no diluent the neat drug volume is what runs, so it replaces dilution; this
            // overwrites the shared field, which the next calculation reads again from the input.
            if(dilution==0){
                dilution = drug.finalDose();
            }
            // final_duration is assigned only when a duration was typed, so it can still be null
            // on the first calculation.
            if(final_duration==null){
                final_duration = input_duration;
            }
            switch (selected){
                case 0:
                    // 120 mL over 2 hours is 60 mL/hour, and 60 / 6 = 10 drops/min, shown as 1
                    // drop every 60 / 10 = 6 sec. A zero duration makes these double divisions
                    // give Infinity or NaN rather than throwing.
                    minute_drops_text.setText(oneDecimalNumber(dilution/final_duration/6) + " Drops/min");
                    seconds_drops_text.setText("1 drop/" + oneDecimalNumber(60/(dilution/final_duration/6)) + " sec");
                    drops_rate = dilution/final_duration/6;
                    drops_factor = 10D;
                    break;
                case 1:
                    minute_drops_text.setText(oneDecimalNumber(dilution/final_duration/4) + " Drops/min");
                    seconds_drops_text.setText("1 drop/" + oneDecimalNumber(60/(dilution/final_duration/4)) + " sec");
                    drops_rate = dilution/final_duration/4;
                    drops_factor = 15D;
                    break;
                case 2:
                    minute_drops_text.setText(oneDecimalNumber(dilution/final_duration/3) + " Drops/min");
                    seconds_drops_text.setText("1 drop/" + oneDecimalNumber(60/(dilution/final_duration/3)) + " sec");
                    drops_rate = dilution/final_duration/3;
                    drops_factor = 20D;
                    break;
                case 3:
                    minute_drops_text.setText(oneDecimalNumber(dilution/final_duration) + " Drops/min");
                    seconds_drops_text.setText("1 drop/" + oneDecimalNumber(60/(dilution/final_duration)) + " sec");
                    drops_rate = dilution/final_duration;
                    drops_factor = 60D;
                    break;
            }

        } else {    // continuous infusion
            // Continuous drips always run over 24 hours; the volume is the neat drug when there is
            // no diluent, otherwise temp_drug's total.
            Double to_be_infused;
            if(dilution==0){
                to_be_infused = drug.finalDose();
            } else {
                to_be_infused = temp_drug.finalDose();
            }
            switch (selected){
                case 0:
                    // 240 mL over 24 hours is 10 mL/hour, and with 10 drops per mL that is 10 / 6
                    // ≈ 1.7 drops/min.
                    minute_drops_text.setText(oneDecimalNumber(to_be_infused/24/6) + " Drop/min");
                    seconds_drops_text.setText("1 drop/" + oneDecimalNumber(60/(to_be_infused/24/6)) + " sec");
                    drops_rate = to_be_infused/24/6;
                    drops_factor = 10D;
                    break;
                case 1:
                    minute_drops_text.setText(oneDecimalNumber(to_be_infused/24/4) + " Drop/min");
                    seconds_drops_text.setText("1 drop/" + oneDecimalNumber(60/(to_be_infused/24/4)) + " sec");
                    drops_rate = to_be_infused/24/4;
                    drops_factor = 15D;
                    break;
                case 2:
                    minute_drops_text.setText(oneDecimalNumber(to_be_infused/24/3) + " Drop/min");
                    seconds_drops_text.setText("1 drop/" + oneDecimalNumber(60/(to_be_infused/24/3)) + " sec");
                    drops_rate = to_be_infused/24/3;
                    drops_factor = 20D;
                    break;
                case 3:
                    minute_drops_text.setText(oneDecimalNumber(to_be_infused/24) + " Drop/min");
                    seconds_drops_text.setText("1 drop/" + oneDecimalNumber(60/(to_be_infused/24)) + " sec");
                    drops_rate = to_be_infused/24;
                    drops_factor = 60D;
                    break;
            }
        }
    }

    /**
     * Hosts the notes for this drug in R.id.notes_wrapper through the activity's fragment manager,
     * passing the same "_id" argument.
     */
    private void setup_notes(){
        //Initialize a new fragment.
        NotesFragment fragment = new NotesFragment();
        //Add arguments to the fragment.
        Bundle args = new Bundle();
        args.putString("_id", drug_id);
        fragment.setArguments(args);

        //Inflate the fragment.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.notes_wrapper, fragment);
        transaction.commit();


    }

    /**
     * Sets the timing icon from the saved unit (90 for hours, −90 for minutes, as
     * change_timing_to_hours does) and makes both the duration title and subtitle switch the unit.
     */
    void setup_bolus_duration(){
        if(duration_unit.matches("hours")){
            timing_icon.setRotation( 90 );
        } else {
            timing_icon.setRotation( -90 );
        }
        timing_icon.setVisibility(View.VISIBLE);

        dilution_subtitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(duration_unit.matches("hours")){
                    change_timing_to_hours(false);
                } else {
                    change_timing_to_hours(true);
                }

            }
        });

        dilution_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(duration_unit.matches("hours")){
                    change_timing_to_hours(false);
                } else {
                    change_timing_to_hours(true);
                }

            }
        });





    }

    /**
     * Updates the label, icon and unit, recalculates, then saves the unit to custom field 3, which
     * update_drug reads back as duration_unit.
     */
    void change_timing_to_hours(boolean hours){
        if(hours){
            dilution_subtitle.setText("hours");
            timing_icon.setRotation( 90 );
            duration_unit = "hours";
            // The queued calculation reads duration_unit when it runs, so it already sees the new
            // unit: 30 typed as minutes becomes 0.5 hours, while as hours it stays 30.
            calculate_dose();
            db.setCustom_field_3(drug_id, "hours");
        } else {
            dilution_subtitle.setText("minutes");
            timing_icon.setRotation( -90 );
            duration_unit = "minutes";
            calculate_dose();
            db.setCustom_field_3(drug_id, "minutes");
        }
    }

    /**
     * Aims at infusion dose based on infusion rate
     */
    void calc_from_rate(String rate){
        // calc for continuous only; an empty entry or a lone "." is not a rate
        if(!bolus && !rate.matches("") && !rate.matches("\\.")){

            // temp_drug turns the rate into a dose, so this needs a prior continuous calculation;
            // writing the dose field sets off its watcher, which recalculates and refreshes the
            // rate from the new dose.
            dose_EditText.setText("");
            dose_EditText.append(formatNumber(temp_drug.calc_manint_dose_from_rate(Double.parseDouble(rate)) ));

        }

    }

    /**
     * Shows all four hints at once with no dismissal handlers, so the stored tooltip stage does
     * not change.
     */
    void show_tooltip(){
        new Tooltip.Builder(ampules_trigger)
                .setText("Click to change to 'mg'")
                .setBackgroundColor(getResources().getColor(R.color.colorAccent))
                .setTextColor(getResources().getColor(R.color.white))
                .setCornerRadius(10f)
                .setCancelable(true)
                .show();
        new Tooltip.Builder(infusion_wrapper)
                .setText("Click to calculate dose based on infusion rate")
                .setBackgroundColor(getResources().getColor(R.color.colorAccent))
                .setTextColor(getResources().getColor(R.color.white))
                .setCornerRadius(10f)
                .setCancelable(true)
                .show();
        new Tooltip.Builder(doseUnit_view)
                .setText("Calculated")
                .setBackgroundColor(getResources().getColor(R.color.colorAccent))
                .setTextColor(getResources().getColor(R.color.white))
                .setCornerRadius(10f)
                .setCancelable(true)
                .show();
        new Tooltip.Builder(ampules_subtitle)
                .setText("Calculated")
                .setBackgroundColor(getResources().getColor(R.color.colorAccent))
                .setTextColor(getResources().getColor(R.color.white))
                .setCornerRadius(10f)
                .setCancelable(true)
                .show();


    }

    void hide_tooltips(){

    }

}
