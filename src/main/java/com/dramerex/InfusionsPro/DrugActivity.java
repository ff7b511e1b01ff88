/*
 * Shows one drug, loaded from the database by the "_id" intent extra, and turns the user's dose,
 * dilution and duration or amount entries into preparation and infusion instructions. `loadDrug`
 * sets `bolusMode` for drugs whose per-time contains neither "min" nor "hour"; `recalculate` then
 * sends each edit to `calculateDilution` (bolus) or `calculateInfusion` (continuous). Both rebuild
 * `calculatedDrug` from `drug` with the entered values, fill the summary, concentration and rate
 * texts, and end in `updateDropsRate`. The parsed values are kept in shared fields that
 * `updateDropsRate`, the test-drops dialog and `saveDrugState` read later; `saveDrugState` writes
 * them back to the drug's custom fields 200 ms after each calculation. `onCreate` must call
 * `findViews`, then `loadDrug`, before any setup step, because the setup steps read the views and
 * `bolusMode`.
 */
package com.dramerex.InfusionsPro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The activity's fields hold the result of the last calculation between UI callbacks, so any
 * handler can redraw or save without parsing the inputs again.
 */
public class DrugActivity extends OriginActivity {

    /**
     * Obtained once in `findViews`; every read and write of the drug's saved custom fields goes
     * through it.
     */
    DatabaseHelper drugDatabase;
    String drugId;
    /**
     * `drug` is the database copy, and calculations only override its current dose and weight.
     * `calculatedDrug` is rebuilt from scratch on every calculation, with the entered solvent and
     * strength in place of the stored ones.
     */
    Drug drug;
    Drug calculatedDrug;
    FinalWeight bodyWeight;

    /**
     * `bolusMode` is set only in `loadDrug` and never reset. `ampulesMode` says the continuous
     * second field counts ampules (spinner index 0) rather than an amount in the strength unit
     * (index 1).
     */
    boolean bolusMode, ampulesMode;
    /**
     * Holds a string already formatted to one decimal. A calculation branch that does not assign
     * it leaves the previous value, which `showInfusionRate` still displays.
     */
    String infusionRate;
    /**
     * Only "hours" and "minutes" are ever assigned. `calculateDilution` and `saveDrugState` test
     * for them, so any other value counts as hours there and as minutes when saved.
     */
    String durationUnit = "";

    /**
     * Parsed field values: `doseValue` from `doseInput`, and `secondValue` for the continuous
     * amount or ampule count. `thirdValue` is the bolus duration and `durationHours` is that
     * duration converted to hours. `dropsPerMinute` and `dropsFactor` are the last drop-rate
     * result, passed to the test-drops dialog.
     */
    Double doseValue,
            secondValue,
            thirdValue,
            dilutionValue,
            durationHours,
            dropsPerMinute,
            dropsFactor;

    TextView pumpToggleButton,
             dropsToggleButton,
             minuteDropsText,
             infusionResult,
             finalConcText,
             genericName,
             resultText,
             secondsDropsText,
             concentrationText,
             secondFieldTitle,
             thirdFieldTitle,
             weightTitle,
             concentrationTitle,
             dialogSubtitle,
             doseUnit,
             doseRangeHelp;

    TextInputEditText doseInput, thirdInput, secondInput;

    ImageButton editDrugButton;
    FloatingActionButton testDropsButton, notesButton, hideNotesButton;
    View dropsUnderline, shim, pumpUnderline, notesDimBackground;
    CardView dropsLayout, infusionWrapper, finalConcWrapper, secondFieldContainer, thirdFieldContainer;
    ScrollView rootView;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Spinner dropsSpinner, ampulesSpinner, unitSpinner;
    ToggleButton dilutionSwitch;
    LinearLayout resultRoot, ratesResultContainer, weightLayout;
    RelativeLayout preparationResult, notesWrapper, backIconWrapper;

    List dropFactorItems;
    ArrayList unitItems;

    ArrayAdapter dropFactorAdapter;
    EditText dialogInput;

    /**
     * The last rate typed in the rate dialog; it is stored before it is checked, so an empty entry
     * is kept too.
     */
    String savedDialogText = "";

    AnalyticsApplication app;

    /**
     * Set from the "IBW" preference in `setupWeightLayout` when the activity is created.
     */
    boolean ibwEnabled;

    /**
     * Uses `doseInput`'s window token. All inputs share one window, so this works whichever field
     * currently has focus.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(doseInput. getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Button handler for the free-edits reminder. "Ok" opens `AddDrug` for this drug anyway; "Buy
     * now" opens the purchase dialog. Any other button does nothing.
     */
    private void onEditDialogClick(DialogInterface dialog, int i) {
        switch (i) {
            case DialogInterface.BUTTON_POSITIVE:
                Intent addIntent = new Intent(this, AddDrug.class);
                addIntent.putExtra("_id", drugId);
                startActivity(addIntent);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                buyDialog buy = new buyDialog();
                buy.show(getSupportFragmentManager(), "buy");
                break;
        }
    }

    /**
     * Three cases, based on `myFunctions`. When not selected and the free edits are used up, only
     * the purchase dialog appears. When not selected but edits remain, a reminder shows the
     * remaining count as 7 minus `getFreeEdits`: for example, 3 used gives "Only 4 free drugs
     * edits". Otherwise `AddDrug` opens directly with the same "_id".
     */
    private void onEditDrugClick(View view) {
        if (!myFunctions.isSelected(getApplicationContext()) && myFunctions.freeEditsReached(getApplicationContext())) {
            buyDialog buy = new buyDialog();
            Bundle args = new Bundle();
            args.putString("message", "Limit reached. Buy the PRO version for UNLIMITED drugs editing.");
            buy.setArguments(args);
            buy.show(getSupportFragmentManager(), "buy");
        } else if (!myFunctions.isSelected(getApplicationContext())) {
            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> onEditDialogClick(dialog, which);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            Integer limited = myFunctions.getFreeEdits(getApplicationContext());
            builder.setMessage("Only " + (7 - limited) + " free drugs edits are still available. Buy the PRO version for UNLIMITED drugs editing. ")
                    .setPositiveButton("Ok", dialogClickListener)
                    .setNeutralButton("Buy now", dialogClickListener).show();
        } else {
            Intent addIntent = new Intent(this, AddDrug.class);
            addIntent.putExtra("_id", drugId);
            startActivity(addIntent);
        }
    }

    /**
     * Recalculates on Enter or the Done action, then moves focus back to the dose field and hides
     * the keyboard. Returning false lets the keyboard's default handling of the action go ahead as
     * well.
     */
    private boolean onDurationEditorAction(TextView v, int actionId, KeyEvent event) {
        if ((event!= null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
            // hide virtual keyboard
            recalculate();
            thirdInput.clearFocus();
            doseInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(doseInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return false;
    }

    /**
     * The dim background fades in quickly while the notes panel slides up. Both are then made
     * visible so the animations have something to show.
     */
    private void showNotes(View view) {
        YoYo.with(Techniques.FadeIn)
                .duration(50)
                .playOn(notesDimBackground);
        YoYo.with(Techniques.FadeInUp)
                .duration(200)
                .playOn(notesWrapper);
        notesWrapper.setVisibility(View.VISIBLE);
        notesDimBackground.setVisibility(View.VISIBLE);
    }

    /**
     * Continuous mode only; this check matches `showInfusionRate`, which underlines the rate as
     * tappable only outside bolus mode. The shared dialog layout is reused with its subtitle
     * hidden and is prefilled with the current `infusionRate`.
     */
    private void showRateDialog(View view) {
        if (bolusMode) return; // rate override only for continuous infusions
        View infoLayout = LayoutInflater.from(this).inflate(R.layout.dialog_override_increment, null);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(infoLayout);

        dialogInput = infoLayout.findViewById(R.id.editTextDialogUserInput);
        dialogInput.setText(savedDialogText);
        concentrationTitle = infoLayout.findViewById(R.id.textView1);
        dialogSubtitle = infoLayout.findViewById(R.id.textView2);
        dialogSubtitle.setVisibility(View.GONE);
        concentrationTitle.setText("Input the new infusion rate:");

        dialogInput.setText("");
        dialogInput.append(infusionRate);

        // The dialog cannot be dismissed by tapping outside, so it closes only through "Set" or
        // "Cancel".
        dialog.setCancelable(false).setPositiveButton("Set", (dialogInterface, which) -> onRateDialogSet(dialogInterface, which))
                .setNegativeButton("Cancel", (dialogInterface, which) -> cancelRateDialog(dialogInterface, which));

        dialog.create().show();
    }

    /**
     * In bolus mode the entered concentration is turned back into a dilution volume through
     * `calculatedDrug`. In continuous mode the spinner is switched to the amount entry (index 1),
     * and the matching amount is written 200 ms later. `calculatedDrug` is read when that delayed
     * task runs, so it reflects any recalculation made in the meantime.
     */
    private void onConcentrationDialogSet(DialogInterface dialog, int which) {
        // An empty or blank entry, or a lone ".", leaves the fields unchanged but still hides the
        // keyboard.
        if (!dialogInput.getText().toString().trim().matches("") && !dialogInput.getText().toString().trim().matches("\\.")) {
            if (bolusMode) {
                // Writing `secondInput` fires its watcher, which recalculates with the new
                // dilution.
                secondInput.setText(calculatedDrug.getDilution_from_Diluted_Bolus(Double.parseDouble(dialogInput.getText().toString())) + "");
                secondInput.requestFocus();
                YoYo.with(Techniques.Shake)
                        .duration(700)
                        .playOn(secondInput);
            } else {
                setAmpulesMode(false);
                ampulesSpinner.setSelection(1);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        secondInput.setText(calculatedDrug.getMG_from_Diluted_Maintenance(Double.parseDouble(dialogInput.getText().toString())));
                    }
                }, 200);
            }
        }
        hideKeyboardDelayed();
    }

    private static void cancelRateDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Prefilled with the current final concentration to two decimals, with its unit in the
     * subtitle. `calculatedDrug` must already exist, which holds once any calculation has run.
     */
    private void showConcentrationDialog(View view) {
        View infoLayout = LayoutInflater.from(this).inflate(R.layout.dialog_override_increment, null);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(infoLayout);

        dialogInput = infoLayout.findViewById(R.id.editTextDialogUserInput);
        concentrationTitle = infoLayout.findViewById(R.id.textView1);
        dialogSubtitle = infoLayout.findViewById(R.id.textView2);
        dialogSubtitle.setVisibility(View.VISIBLE);
        dialogSubtitle.setText(calculatedDrug != null ? calculatedDrug.final_conc_unit : "");
        dialogSubtitle.setTextColor(getResources().getColor(R.color.colorPrimary));
        concentrationTitle.setText("Input the new concentration:");
        dialogInput.setText("");
        dialogInput.append(myFunctions.twoDecimalNumbers(calculatedDrug.getFinal_conc()));

        dialog.setCancelable(false).setPositiveButton("Set", (dialogInterface, which) -> onConcentrationDialogSet(dialogInterface, which))
                .setNegativeButton("Cancel", (dialogInterface, which) -> cancelConcentrationDialog(dialogInterface, which));

        dialog.create().show();
    }

    /**
     * Converts the typed rate back into a dose through `setDoseText`. The new dose text then fires
     * the dose watcher, which recalculates everything. The shake plays and the keyboard is hidden
     * 200 ms later, whether or not the entry was used.
     */
    private void onRateDialogSet(DialogInterface dialog, int which) {
        savedDialogText = dialogInput.getText().toString().trim();
        // An empty entry or a lone "." is not a rate and leaves the dose unchanged.
        if (!savedDialogText.matches("") && !savedDialogText.matches("\\."))
            setDoseText(savedDialogText);

        YoYo.with(Techniques.Shake)
                .duration(700)
                .playOn(doseInput);
        editDrugButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                // hide virtual keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(doseInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 200);
    }

    private static void cancelConcentrationDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Weight is edited in the drugs list, told by the "SHOW_WEIGHT_DIALOG" extra to open its
     * weight dialog. This activity stays on the back stack under it.
     */
    private void openWeightDialog(View view) {
        Intent drugDetailsIntent = new Intent(this, DrugsList.class);
        drugDetailsIntent.putExtra("SHOW_WEIGHT_DIALOG", true);
        startActivity(drugDetailsIntent);
    }

    /**
     * Places a `NotesFragment` for this drug in the notes container. The panel opens through
     * `showNotes` and closes through the hide button or a tap on the dim background; both hide the
     * panel and the dim background together.
     */
    private void setupNotesFragment() {
        NotesFragment notesFragment = new NotesFragment();
        Bundle arg = new Bundle(); // bundles
        arg.putString("_id", drugId);
        notesFragment.setArguments(arg);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.notes_wrapper, notesFragment);
        transaction.commit();
        notesButton.setOnClickListener((v) -> showNotes(v));
        hideNotesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notesWrapper.setVisibility(View.GONE);
                notesDimBackground.setVisibility(View.GONE);
            }
        });

        notesDimBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notesWrapper.setVisibility(View.GONE);
                notesDimBackground.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Must run before everything else in `onCreate`. `prefsEditor` is a single editor kept for the
     * activity's lifetime; `setDilutionEnabled` and `setPumpMode` reuse it and apply each change
     * straight away.
     */
    void findViews() {
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        genericName = findViewById(R.id.genericName);
        resultText = findViewById(R.id.result);
        finalConcText = findViewById(R.id.final_conc);
        testDropsButton = findViewById(R.id.test_drops);
        minuteDropsText = findViewById(R.id.minute_drops_text);
        secondsDropsText = findViewById(R.id.seconds_drops_text);
        infusionResult = findViewById(R.id.infusion_result);
        concentrationText = findViewById(R.id.concentration);
        doseInput = findViewById(R.id.dose);
        doseRangeHelp = findViewById(R.id.dose_input_range_help);
        pumpToggleButton = findViewById(R.id.pump_toggle_button);
        dropsToggleButton = findViewById(R.id.drops_toggle_button);
        secondInput = findViewById(R.id.secondEditText);
        thirdInput = findViewById(R.id.thirdEditText);
        doseUnit = findViewById(R.id.doseUnit);
        editDrugButton = findViewById(R.id.edit_drug);
        finalConcWrapper = findViewById(R.id.final_conc_wrapper);
        dropsLayout = findViewById(R.id.drops_layout);
        resultRoot = findViewById(R.id.result_root);
        rootView = findViewById((R.id.root_view));
        dropsSpinner = findViewById(R.id.drops_spinner);
        ampulesSpinner = findViewById(R.id.ampules_mg_spinner);
        unitSpinner = findViewById(R.id.third_field_spinner);
        preparationResult = findViewById(R.id.preparation_and_concentration_result);
        infusionWrapper = findViewById(R.id.infusion_wrapper);
        ratesResultContainer = findViewById(R.id.rates_result_container);
        secondFieldTitle = findViewById(R.id.secondField_alternative_title);
        thirdFieldTitle = findViewById(R.id.thirdField_alternative_title);
        secondFieldContainer = findViewById(R.id.secondField_container);
        dilutionSwitch = findViewById(R.id.toggle_dilution_switch);
        thirdFieldContainer = findViewById(R.id.thirdField_container);
        dropsUnderline = findViewById(R.id.drops_button_underline_view);
        pumpUnderline = findViewById(R.id.pump_button_underline_view);
        notesWrapper = findViewById(R.id.notes_wrapper);
        backIconWrapper = findViewById(R.id.back_icon_wrapper);
        notesDimBackground = findViewById(R.id.notes_dim_background);
        notesButton = findViewById(R.id.notes_button);
        hideNotesButton = findViewById(R.id.hide_notes_button);
        shim = findViewById(R.id.shim);
        weightLayout = findViewById(R.id.weight_layout);
        weightTitle = findViewById(R.id.weight_title);

        drugDatabase = DatabaseHelper.getInstance(getApplicationContext());
        app = (AnalyticsApplication) getApplicationContext();
    }

    /**
     * Reads back the layout that `saveDrugState` writes. In bolus mode, custom field 1 is the
     * dilution, field 2 the duration and field 3 the unit. In continuous mode, field 1 is an
     * ampule count, field 4 an amount and field 2 the total volume. Each `setText` fires a watcher
     * and so a recalculation.
     */
    void restoreFromDrug() {
        // `doseInput` is still empty here, so appending fills it. A saved dose of 0 or less leaves
        // it empty.
        doseInput.append(drug.getCustom_dose() > 0 ? myFunctions.removeZero(drug.getCustom_dose() + "") : "");

        if (bolusMode) {
            secondInput.setText(drug.getCustom_field_1() != 0 ? myFunctions.removeZero(drug.getCustom_field_1() + "") : "");

            durationUnit = drug.getCustom_field_3();
            // Only a saved "minutes" (in any case) moves the spinner; anything else keeps the
            // default index 0, hours.
            if (durationUnit.toLowerCase().matches("minutes")) unitSpinner.setSelection(1);

            thirdInput.setText(drug.getCustom_field_2() > 0 ? myFunctions.removeZero(drug.getCustom_field_2() + "") : "");
        } else {

            if (drug.getCustom_field_1() != 0 && ampulesMode)
                secondInput.setText(myFunctions.removeZero(drug.getCustom_field_1() + ""));
            else if (drug.getCustom_field_4() != 0 && !ampulesMode)
                secondInput.setText(myFunctions.removeZero(drug.getCustom_field_4() + ""));

            // A positive field 1 wins. Otherwise a positive field 4 selects the amount entry, and
            // the saved amount is written 200 ms later by `restoreSavedAmount`. For example, field
            // 1 = 0 and field 4 = 250 gives spinner index 1 and then "250" in the second field.
            if (drug.getCustom_field_1() > 0) {
                secondInput.setText(myFunctions.removeZero(drug.custom_field_1 + ""));
            } else {
                if (drug.custom_field_4 > 0) {
                    ampulesSpinner.setSelection(1);
                    new Handler().postDelayed(this::restoreSavedAmount, 200);
                } else {
                    secondInput.setText("");
                }
            }

            thirdInput.setText(drug.getCustom_field_2() > 0 ? myFunctions.removeZero(drug.getCustom_field_2() + "") : "");
        }
    }

    /**
     * Writes the parsed fields to the drug's custom columns in the layout `restoreFromDrug` reads.
     * In continuous mode the unused one of field 1 and field 4 is set to 0. For example, 2 ampules
     * saves field 1 = 2 and field 4 = 0, so the next restore picks ampule entry again.
     */
    void saveDrugState() {
        if (!bolusMode) {
            drugDatabase.setCustom_field_2(drug.getDrug_id(), dilutionValue);
            if (ampulesMode) {
                drugDatabase.setCustom_field_1(drug.getDrug_id(), secondValue);
                drugDatabase.setCustom_field_4(drug.getDrug_id(), 0.0);
            } else {
                drugDatabase.setCustom_field_4(drug.getDrug_id(), secondValue);
                drugDatabase.setCustom_field_1(drug.getDrug_id(), 0.0);
            }
        } else {
            drugDatabase.setCustom_field_1(drug.getDrug_id(), dilutionValue);
            drugDatabase.setCustom_field_2(drug.getDrug_id(), thirdValue);
            drugDatabase.setCustom_dose(drug.getDrug_id(), doseValue);
            // Any unit other than "hours" is stored as "minutes".
            if (durationUnit.matches("hours"))
                drugDatabase.setCustom_field_3(drugId, "hours");
            else
                drugDatabase.setCustom_field_3(drugId, "minutes");

        }
        drugDatabase.setCustom_dose(drug.getDrug_id(), doseValue);
    }

    /**
     * Index 0 means ampules and index 1 means the drug's strength unit. `restoreFromDrug` and
     * `onConcentrationDialogSet` depend on this order when they select index 1.
     */
    void setupAmpulesSpinner() {
        List items = new ArrayList<String>();
        items.add("Ampules");
        items.add(drug.getStrengthUnit());
        ArrayAdapter ampulesAdapter = new ArrayAdapter<String>(getApplicationContext(),
                R.layout.spinner_dropdown_item, items);
        ampulesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ampulesSpinner.setAdapter(ampulesAdapter);
        ampulesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Each selection both stores the mode in preferences and recalculates, because the
                // meaning of the second field changes.
                setAmpulesMode(position == 0);
                recalculate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Also wires the edit button. The test-drops dialog receives `dropsPerMinute` and
     * `dropsFactor` as they stood after the last `updateDropsRate`.
     */
    void setupDropsButton() {

        editDrugButton.setOnClickListener((v) -> onEditDrugClick(v));

        testDropsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testDropsDialog dialog = new testDropsDialog();
                Bundle args = new Bundle();
                args.putDouble("drops_rate", dropsPerMinute);
                args.putDouble("drops_factor", dropsFactor);
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), "likeDialog");
            }
        });
    }

    /**
     * Bolus and continuous drugs keep separate switch preferences. `setDilutionEnabled` runs
     * before the listener is attached, so `setChecked` does not call it a second time. It still
     * clears the fields, which `restoreFromDrug` refills later in `onCreate`.
     */
    void setupDilutionToggle() {
        if (bolusMode) {
            setDilutionEnabled(prefs.getBoolean("enable_bolus_dilution", false));
            dilutionSwitch.setChecked(prefs.getBoolean("enable_bolus_dilution", false));
        } else {
            setDilutionEnabled(prefs.getBoolean("enable_continuous_dilution", false));
            dilutionSwitch.setChecked(prefs.getBoolean("enable_continuous_dilution", false));
        }
        dilutionSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onDilutionToggled(buttonView, isChecked));
    }

    /**
     * The item order has to match the cases in `updateDropsRate`: 0 → 10, 1 → 15, 2 → 20 and 3 →
     * 60 drops per mL.
     */
    void setupDropFactorSpinner() {
        dropFactorItems = new ArrayList<String>();
        dropFactorItems.add("Drop Factor 10 dpm");
        dropFactorItems.add("Drop Factor 15 dpm");
        dropFactorItems.add("Drop Factor 20 dpm");
        dropFactorItems.add("Drop Factor 60 dpm");

        dropFactorAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.drops_spinner_item, dropFactorItems);
        dropFactorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropsSpinner.setAdapter(dropFactorAdapter);
        // The chosen index is kept under "DROPS_DPM", so the last drop factor comes back on the
        // next drug.
        dropsSpinner.setSelection(prefs.getInt("DROPS_DPM", 0));
        dropsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                prefs.edit().putInt("DROPS_DPM", position).apply();
                updateDropsRate(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Index 0 is hours and index 1 is minutes. `restoreFromDrug` selects 1 for a saved "minutes",
     * and `showDilutionSummary` reads these labels for its text.
     */
    void setupUnitSpinner() {
        unitItems = new ArrayList<String>();
        unitItems.add("Hours");
        unitItems.add("Minutes");

        ArrayAdapter unitAdapter = new ArrayAdapter<String>(getApplicationContext(),
                R.layout.spinner_dropdown_item, unitItems);
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(unitAdapter);

        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                setDurationUnit(position == 0);
                recalculate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Every input recalculates on each change, except a lone ".", which `Double.parseDouble` in
     * the calculations would reject.
     */
    void setupTextWatchers() {
        // duration input text watcher
        thirdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().matches("\\.")) {
                    recalculate();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // request focus on first inputEditText
        doseInput.requestFocus();

        // first inputEditText text watcher
        doseInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // An empty dose hides the whole result area; any other value recalculates and
                // shows it.
                String inputVal = s.toString();

                if (!inputVal.matches("") && !inputVal.matches("\\.")) {
                    // Drugs whose per-time has neither "min" nor "hour" get their infuse summary
                    // drawn from the new dose right away, before `recalculate` runs.
                    if (!drug.getPerTime().contains("min") &&
                            !drug.getPerTime().contains("hour") && !inputVal.matches("\\.")) {
                        drug.overrideCurrentDose(Double.parseDouble(inputVal));
                        showInfuseSummary(drug.finalDose(), null, null);
                    }
                    recalculate();
                    resultRoot.setVisibility(View.VISIBLE);
                    // Scrolls 50 ms later so the newly visible result has been laid out before
                    // `pumpToggleButton`'s position is used.
                    new Handler().postDelayed(() -> scrollToPumpButton(), 50);
                } else
                    resultRoot.setVisibility(View.GONE);
            }

            private void scrollToPumpButton() {
                rootView.scrollTo(0, pumpToggleButton.getBottom());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        secondInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().matches("\\.")) {
                    recalculate();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        thirdInput.setOnEditorActionListener((v, actionId, event) ->
                onDurationEditorAction(v, actionId, event));
    }

    /**
     * Pump mode is the default when no "pump" preference has been saved yet.
     */
    void setupPumpToggle() {
        setPumpMode(prefs.getBoolean("pump", true));

        pumpToggleButton.setOnClickListener((view) -> onPumpClicked(view));

        dropsToggleButton.setOnClickListener((view) -> onDropsClicked(view));
    }

    /**
     * The final concentration and the infusion rate are the two tappable results. Each opens a
     * dialog that works backwards from an entered value to the inputs.
     */
    void setupResultClicks() {
        finalConcText.setOnClickListener(v -> showConcentrationDialog(v));
        infusionResult.setOnClickListener(v -> showRateDialog(v));
    }

    /**
     * The IBW preference selects which weight FinalWeight reports. The title is built from HTML.
     */
    void setupWeightLayout() {
        ibwEnabled = prefs.getBoolean("IBW", false);
        bodyWeight = new FinalWeight(app.getWeight_bundle(), ibwEnabled);
        weightTitle.setText(Html.fromHtml(bodyWeight.finalMessage()));

        // Weight is edited outside this activity, in `openWeightDialog`.
        weightLayout.setOnClickListener((v) -> openWeightDialog(v));
    }

    /**
     * Both branches clear the fields they show or hide, so toggling discards whatever was entered.
     * Continuous mode shows or hides the second and third fields together; bolus mode shows or
     * hides only the second. `dilutionValue` is zeroed and saved so the stored state matches the
     * cleared field.
     */
    void setDilutionEnabled(boolean isChecked) {
        if (bolusMode) {
            if (!isChecked) {
                secondFieldContainer.setVisibility(View.GONE);
                secondInput.setText("");
                prefsEditor.putBoolean("enable_bolus_dilution", false).apply();
            } else {
                secondFieldContainer.setVisibility(View.VISIBLE);
                secondInput.setText("");
                prefsEditor.putBoolean("enable_bolus_dilution", true).apply();
            }
        } else {
            if (!isChecked) {
                secondFieldContainer.setVisibility(View.GONE);
                thirdFieldContainer.setVisibility(View.GONE);
                thirdInput.setText("");
                secondInput.setText("");
                prefsEditor.putBoolean("enable_continuous_dilution", false).apply();
            } else {
                secondFieldContainer.setVisibility(View.VISIBLE);
                thirdFieldContainer.setVisibility(View.VISIBLE);
                thirdInput.setText("");
                secondInput.setText("");
                prefsEditor.putBoolean("enable_continuous_dilution", true).apply();
            }
        }
        dilutionValue = 0.0;
        saveDrugState();
    }

    /**
     * Switches between the pump view (infusion rate) and the gravity-drops view, moves the
     * underline to the active tab and saves the choice under "pump".
     */
    void setPumpMode(boolean pumpMode) {
        if (pumpMode) {
            YoYo.with(Techniques.FadeInLeft)
                    .duration(200)
                    .playOn(infusionWrapper);

            dropsLayout.setVisibility(View.GONE);
            infusionWrapper.setVisibility(View.VISIBLE);
            pumpUnderline.setVisibility(View.VISIBLE);
            dropsUnderline.setVisibility(View.INVISIBLE);
            prefsEditor.putBoolean("pump", true).apply();
        } else {
            dropsLayout.setVisibility(View.VISIBLE);

            YoYo.with(Techniques.FadeInRight)
                    .duration(200)
                    .playOn(dropsLayout);

            infusionWrapper.setVisibility(View.GONE);
            pumpUnderline.setVisibility(View.INVISIBLE);
            dropsUnderline.setVisibility(View.VISIBLE);
            prefsEditor.putBoolean("pump", false).apply();
        }
    }

    /**
     * Reads the drug and applies the chosen body weight; the IBW flag selects which weight
     * `FinalWeight` returns. It then fills the name, concentration, dose-range help and dose unit,
     * and picks the field layout for bolus or continuous entry.
     */
    public void loadDrug() {
        drug = drugDatabase.view_drug(drugId);

        // Only continuous drugs take the ampules mode preference; the default is ampule entry.
        if (drug.getPerTime().contains("min") || drug.getPerTime().contains("hour"))
            setAmpulesMode(prefs.getBoolean("ampules_mode", true));

        FinalWeight wt = new FinalWeight(app.getWeight_bundle(), prefs.getBoolean("IBW", false));
        drug.setWeight(wt.getFinalWeight());


        genericName.setText(drug.getGenericName());
        concentrationText.setText(drug.getConcentration());


        if (drug.getMaxDose() != drug.getMinDose()) {
            doseRangeHelp.setText("Dose Range: " + myFunctions.removeZero("" + drug.getMinDose()) + " - " +
                    myFunctions.removeZero(drug.getMaxDose() + " "));
        } else
            doseRangeHelp.setText("Reference Dose: " + myFunctions.removeZero((drug.getMinDose() + " ")));

        String drugUnit = " " + drug.getDoseUnit() + "/" + drug.getPerTime();
        String divided = "";
        String q = "";

        // Drugs given as "single" or "bolus" show the unit per dose.
        if (drug.getPerTime().matches("single") || drug.getPerTime().matches("bolus")) {
            doseUnit.setText(drug.getDoseUnit() + "/dose");
            doseRangeHelp.append(" " + drug.getDoseUnit() + "/dose (bolus)" );
        } else {

            // For per-day drugs, " divided" is added unless the frequency is 24. For drugs that
            // are neither per-minute nor per-hour, " q<freq>h" is also appended. For example, unit
            // "mg/kg", per-time "day" and frequency 8 gives " mg/kg/day divided q8h".
            if (drug.getPerTime().contains("day") && drug.getFreq() != 24)
                divided = " divided";

            if (!drug.getPerTime().contains("min") && !drug.getPerTime().contains("hour"))
                q = " q" + drug.getFreq().intValue() + "h";

            doseUnit.setText(drugUnit);
            doseRangeHelp.append(drugUnit + divided + q );
        }

        // Continuous drugs use the ampules/amount spinner and a fixed title for the third field.
        // Every other drug gets dilution and duration hints, the duration unit spinner, and bolus
        // mode.
        if (drug.getPerTime().contains("min") || drug.getPerTime().contains("hour")) {
            secondFieldTitle.setVisibility(View.GONE);
            ampulesSpinner.setVisibility(View.VISIBLE);
            thirdFieldTitle.setVisibility(View.VISIBLE);
            unitSpinner.setVisibility(View.GONE);
        } else {
            secondInput.setHint("Dilution");
            thirdInput.setHint("Duration");
            secondFieldTitle.setVisibility(View.VISIBLE);
            ampulesSpinner.setVisibility(View.GONE);
            thirdFieldTitle.setVisibility(View.GONE);
            unitSpinner.setVisibility(View.VISIBLE);
            bolusMode = true;
        }
    }

    /**
     * The rate is underlined only in continuous mode, the only mode where tapping it opens the
     * rate dialog.
     */
    void showInfusionRate(String result) {
        if (bolusMode) {
            infusionResult.setText(result + " mL/hr");
        } else
            infusionResult.setText(Html.fromHtml("<u>" + result + " mL/hr</u>"));
    }

    /**
     * `loadDrug` must come before the setup steps because they read `bolusMode` and `drug`. The
     * text watchers are installed before `restoreFromDrug`, so the restored values trigger the
     * first calculation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug);

        findViews();

        drugId = this.getIntent().getStringExtra("_id");
        Log.d("TAG~GG", "onCreateeeee: " + drugId);
        loadDrug();

        setupAmpulesSpinner();

        setupUnitSpinner();

        setupDropFactorSpinner();

        setupNotesFragment();

        setupTextWatchers();

        setupDropsButton();

        setupResultClicks();

        setupDilutionToggle();

        setupPumpToggle();

        // Restores from the Drug loaded at start, not from the database. That keeps the saved
        // values even though setupDilutionToggle has already cleared the fields and saved a zero
        // dilution.
        restoreFromDrug();

        setupBackButton();

        setupWeightLayout();
    }

    /**
     * Nothing animates while the dose is blank. An already visible result pulses and a hidden one
     * fades in.
     */
    void animateResult() {
        Editable text = doseInput.getText();
        Objects.requireNonNull(text);
        if (text.toString().trim().matches("")) return;

        if (resultRoot.getVisibility() == View.VISIBLE)
            YoYo.with(Techniques.Pulse)
                    .duration(200)
                    .playOn(resultRoot);
        else
            YoYo.with(Techniques.FadeInUp)
                    .duration(200)
                    .playOn(resultRoot);
    }

    /**
     * Works out the dose that gives the entered mL/hr rate, from `calculatedDrug`. In bolus mode
     * it does nothing, so `doseInput` keeps its value.
     */
    void setDoseText(String rate) {
        if (!bolusMode)
            doseInput.setText(myFunctions.formatNumber(calculatedDrug.calc_manint_dose_from_rate(Double.parseDouble(rate))));
    }

    /**
     * Bolus path. With no duration entered, `durationHours` keeps its earlier value. In minutes
     * the duration is divided by 60: 30 minutes becomes 0.5 hours.
     */
    void calculateDilution() {
        // Dilution text
        if (secondInput.getText() != null && !secondInput.getText().toString().matches(""))
            dilutionValue = Double.parseDouble(secondInput.getText().toString());
        else dilutionValue = 0.0;

        // Duration text
        if (thirdInput.getText() != null && !thirdInput.getText().toString().matches("")) {
            thirdValue = Double.parseDouble(thirdInput.getText().toString());
            if (durationUnit.matches("minutes"))
                durationHours = thirdValue / 60;
            else durationHours = thirdValue;
        } else {
            thirdValue = 0.0;
        }

        // dose text
        if (doseInput.getText() != null && !doseInput.getText().toString().matches("")) {
            doseValue = Double.parseDouble(doseInput.getText().toString());
        } else {
            doseValue = 0.0;
        }

        calculatedDrug = new Drug();
        calculatedDrug.setSolvent(dilutionValue + "");
        calculatedDrug.setOriginal_solvent(drug.getSolvent());
        calculatedDrug.setStrength(drug.getStrength() + "");
        calculatedDrug.setDoseForm(drug.getDoseForm());
        calculatedDrug.setStrengthUnit(drug.getStrengthUnit());
        calculatedDrug.setSolventUnit(drug.getSolventUnit());
        calculatedDrug.setFreq(drug.getFreq() + "");
        calculatedDrug.setPerTime(drug.getPerTime());
        calculatedDrug.setMinDose(drug.getMinDose() + "");
        calculatedDrug.setMaxDose(drug.getMaxDose() + "");
        calculatedDrug.setDoseUnit(drug.getDoseUnit());
        drug.overrideCurrentDose(doseValue);
        calculatedDrug.overrideCurrentDose(doseValue);
        calculatedDrug.setWeight(drug.getWeight());

        // drug volume
        double drugVolume = drug.finalDose();

        // Branches are chosen by which of dose, dilution and duration are positive. A dose of 0
        // skips to the last branch, which hides both result cards.
        if (doseValue > 0 && dilutionValue == 0 && thirdValue == 0) {
            // dose field only
            showInfuseSummary(drug.finalDose(), null, null);
            ratesResultContainer.setVisibility(View.GONE);
            finalConcWrapper.setVisibility(View.GONE);
        } else if (doseValue > 0 && thirdValue > 0 && dilutionValue == 0) {
            // Duration without dilution input
            showInfuseSummary(drug.finalDose(), thirdValue, durationUnit); // drug volume and duration summary text
            finalConcWrapper.setVisibility(View.GONE); // the final concentration view
            ratesResultContainer.setVisibility(View.VISIBLE); // the infusion rate view
            // With no dilution, the drug volume runs over the duration: 5 mL over 2 hours gives
            // 2.5 mL/hr before formatting.
            infusionRate = myFunctions.oneDecimalNumber(drug.finalDose() / durationHours); // the infusion rate
        } else if (doseValue > 0 && thirdValue > 0 && dilutionValue > 0 && dilutionValue > drugVolume) {
            // total calculation
            showDilutionSummary(drug.finalDose(), "mL", 0.0, dilutionValue); // dilution summary text
            setInfusionSummaryText(calculatedDrug.getDilutedBolusConcentration());// infusion summary text
            // The rate uses the whole diluted volume: 50 mL over 30 minutes (0.5 h) gives 100
            // mL/hr.
            infusionRate = myFunctions.oneDecimalNumber(dilutionValue / durationHours); // the infusion rate
            ratesResultContainer.setVisibility(View.VISIBLE); // the infusion rate view
            finalConcWrapper.setVisibility(View.VISIBLE);// the final concentration view
        } else if (doseValue > 0 && thirdValue == 0 && dilutionValue > 0 && dilutionValue > drugVolume) {
            // no duration
            showDilutionSummary(drug.finalDose(), "mL", 0.0, dilutionValue); // dilution summary text
            setInfusionSummaryText(calculatedDrug.getDilutedBolusConcentration());// infusion summary text
            ratesResultContainer.setVisibility(View.GONE);
            finalConcWrapper.setVisibility(View.VISIBLE);
        } else if (doseValue > 0 && dilutionValue > 0 && dilutionValue <= drugVolume) {
            // false dilution
            resultText.setText(Html.fromHtml("Dilution can't be equal to or less than total " +
                    "volume of the drug itself (<b>" + myFunctions.oneDecimalNumber(drug.finalDose()) + " mL </b>)"));
            finalConcWrapper.setVisibility(View.GONE); // the final concentration view
            ratesResultContainer.setVisibility(View.GONE);
        } else {
            finalConcWrapper.setVisibility(View.GONE); // the final concentration view
            ratesResultContainer.setVisibility(View.GONE);
        }

        // Runs on every branch, even when the rates card is hidden, so the drop rates always match
        // the last `infusionRate` and `dilutionValue`.
        showInfusionRate(infusionRate) ;
        updateDropsRate(dropsSpinner.getSelectedItemPosition());
    }

    /**
     * Continuous infusion path. The fields are reused: the second field (secondInput) feeds
     * secondValue, an amount or an ampule count depending on ampulesMode. The third field
     * (thirdInput) feeds dilutionValue, the total diluted volume in mL.
     */
    void calculateInfusion() {
        // First text
        if (doseInput.getText() != null && !doseInput.getText().toString().matches(""))
            doseValue = Double.parseDouble(doseInput.getText().toString());
        else doseValue = 0.0;

        // Second text
        if (secondInput.getText() != null && !secondInput.getText().toString().matches(""))
            secondValue = Double.parseDouble(secondInput.getText().toString());
        else secondValue = 0.0;

        // Third text
        if (thirdInput.getText() != null && !thirdInput.getText().toString().matches(""))
            dilutionValue = Double.parseDouble(thirdInput.getText().toString());
        else dilutionValue = 0.0;


        // setup drug model alternatives
        calculatedDrug = new Drug();

        // setup volume
        if (secondValue > 0 && dilutionValue > 0) {
            calculatedDrug.setSolvent(dilutionValue + ""); // set total volume
        }
        else
            calculatedDrug.setSolvent(drug.getSolvent() + "");

        // setup dose
        if (!ampulesMode || secondValue <= 0)
            calculatedDrug.setStrength((secondValue != 0.0 ? secondValue : drug.strength) + "");
        else calculatedDrug.setStrength(secondValue * drug.getStrength() + "");

        calculatedDrug.setDoseForm(drug.getDoseForm());
        calculatedDrug.setStrengthUnit(drug.getStrengthUnit());
        calculatedDrug.setSolventUnit(drug.getSolventUnit());
        calculatedDrug.setFreq(drug.getFreq() + "");
        calculatedDrug.setPerTime(drug.getPerTime());
        calculatedDrug.setMinDose(drug.getMinDose() + "");
        calculatedDrug.setMaxDose(drug.getMaxDose() + "");
        calculatedDrug.setDoseUnit(drug.getDoseUnit());
        calculatedDrug.overrideCurrentDose(doseValue);
        drug.overrideCurrentDose(doseValue);
        calculatedDrug.setWeight(drug.getWeight());

        // The volume of the entered amount at the stock concentration: an amount of 250 with a
        // strength of 500 per 10 mL gives 5 mL. It is used only in amount mode.
        final Double undilutedVolume = ((secondValue * drug.getSolvent()) / drug.getStrength());

        // This first branch takes every case where the amount or the volume is 0, so the later
        // branches only see both filled in. The rate is the final dose divided by 24, shown as
        // mL/hr.
        if (dilutionValue == 0 || secondValue == 0) {
            // undiluted everything
            setInfusionSummaryText(calculatedDrug.getDilutedConcentration());
            infusionRate = myFunctions.oneDecimalNumber(drug.finalDose() / 24);
            preparationResult.setVisibility(View.GONE); // prep card
            ratesResultContainer.setVisibility(View.VISIBLE); // rates card
        } else if (!ampulesMode && undilutedVolume > dilutionValue){
            resultText.setText(Html.fromHtml("Dilution can't be less than undiluted volume of " +
                    "the drug dose ( <b>" + undilutedVolume + " mL </b>)"));
            setInfusionSummaryText(calculatedDrug.getDilutedConcentration());
            preparationResult.setVisibility(View.VISIBLE); // prep card
            ratesResultContainer.setVisibility(View.GONE); // rates card
        } else if (!ampulesMode && secondValue > 0 && dilutionValue > 0) {
            //diluted but in a correct dilution
            setInfusionSummaryText(calculatedDrug.getDilutedConcentration());
            showDilutionSummary(secondValue, drug.getStrengthUnit(), undilutedVolume, dilutionValue);
            infusionRate = myFunctions.oneDecimalNumber(calculatedDrug.finalDose() / 24);
            preparationResult.setVisibility(View.VISIBLE); // prep card
            ratesResultContainer.setVisibility(View.VISIBLE); // rates card
        } else if (ampulesMode && drug.getSolvent()*secondValue >= dilutionValue) {
            // Dilute ampules then the volume exceeds the total set in dilution
            resultText.setText(Html.fromHtml("Dilution needs to be more than the volume of " +
                    myFunctions.formatNumber(secondValue) + " ampules (" +  myFunctions.formatNumber(secondValue * drug.getSolvent())
                    + " mL)"));
            setInfusionSummaryText(calculatedDrug.getDilutedConcentration());
            preparationResult.setVisibility(View.VISIBLE); // prep card value
            ratesResultContainer.setVisibility(View.GONE);
        } else if (ampulesMode){
            // Diluting ampules in a correct dilution
            setInfusionSummaryText(calculatedDrug.getDilutedConcentration());
            showDilutionSummary(secondValue, "ampules", 0.0, dilutionValue);
            infusionRate = myFunctions.oneDecimalNumber(calculatedDrug.finalDose() / 24);
            preparationResult.setVisibility(View.VISIBLE); // prep card value
            ratesResultContainer.setVisibility(View.VISIBLE); // rates card
        }
        showInfusionRate(infusionRate);
        updateDropsRate(dropsSpinner.getSelectedItemPosition());
    }

    /**
     * Continuous drugs (per-time containing "min" or "hour") use `calculateInfusion`; all others
     * use `calculateDilution`. The save runs 200 ms later on a new `Handler`, so fast typing
     * queues one save per change, and each save writes the field values current when it runs.
     */
    void recalculate() {
        animateResult();
        if (drug.getPerTime().contains("min") || drug.getPerTime().contains("hour"))
            calculateInfusion();
        else calculateDilution();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                saveDrugState();
            }
        }, 200);
    }

    /**
     * Drops per minute are mL/hr × drop factor / 60, so the divisors are 6, 4, 3 and 1 for factors
     * 10, 15, 20 and 60. For example, 100 mL/hr at factor 20 gives 33.3, shown as "33 drops/min"
     * and one drop every 1.8 seconds.
     */
    void updateDropsRate(int pos) {
        if (bolusMode) {
            // Without a dilution the drug's own volume is infused. `durationHours` falls back to
            // `thirdValue` only when no calculation has ever set it.
            Double v = dilutionValue == 0 ? drug.finalDose() : dilutionValue;
            if (durationHours == null)
                durationHours = thirdValue;
            switch (pos) {
                case 0: //10
                    minuteDropsText.setText((int) ((v / durationHours) / 6) + " drops/min");
                    secondsDropsText.setText("1 drop/" + myFunctions.oneDecimalNumber(60.0 / ((v / durationHours) / 6)) + " sec");
                    dropsPerMinute = (v / durationHours) / 6;
                    dropsFactor = 10.0;
                    break;
                case 1: //15
                    minuteDropsText.setText((int) ((v / durationHours) / 4) + " drops/min");
                    secondsDropsText.setText("1 drop/" + myFunctions.oneDecimalNumber(60.0 / ((v / durationHours) / 4)) + " sec");
                    dropsPerMinute = (v / durationHours) / 4;
                    dropsFactor = 15.0;
                    break;
                case 2: //20
                    minuteDropsText.setText((int) ((v / durationHours) / 3) + " drops/min");
                    secondsDropsText.setText("1 drop/" + myFunctions.oneDecimalNumber(60.0 / ((v / durationHours) / 3)) + " sec");
                    dropsPerMinute = (v / durationHours) / 3;
                    dropsFactor = 20.0;
                    break;
                case 3: //60
                    minuteDropsText.setText((int) (v / durationHours) + " drops/min");
                    secondsDropsText.setText("1 drop/" + myFunctions.oneDecimalNumber(60.0 / (v / durationHours)) + " sec");
                    dropsPerMinute = v / durationHours;
                    dropsFactor = 60.0;
                    break;
            }
        } else {

            // Continuous mode always spreads the volume over 24 hours: the undiluted final dose
            // when no total volume is set, otherwise `calculatedDrug`'s.
            Double v = dilutionValue == 0 ? drug.finalDose() : calculatedDrug.finalDose();
            switch (pos) {
                case 0: //10
                    minuteDropsText.setText((int) ((v / 24) / 6) + " drops/min");
                    secondsDropsText.setText("1 drop/" + myFunctions.oneDecimalNumber(60.0 / ((v / 24) / 6)) + " sec");
                    dropsPerMinute = (v / 24) / 6;
                    dropsFactor = 10.0;
                    break;
                case 1: //15
                    minuteDropsText.setText((int) ((v / 24) / 4) + " drops/min");
                    secondsDropsText.setText("1 drop/" + myFunctions.oneDecimalNumber(60.0 / ((v / 24) / 4)) + " sec");
                    dropsPerMinute = (v / 24) / 4;
                    dropsFactor = 15.0;
                    break;
                case 2: //20
                    minuteDropsText.setText((int) ((v / 24) / 3) + " drops/min");
                    secondsDropsText.setText("1 drop/" + myFunctions.oneDecimalNumber(60.0 / ((v / 24) / 3)) + " sec");
                    dropsPerMinute = (v / 24) / 3;
                    dropsFactor = 20.0;
                    break;
                case 3: //60
                    minuteDropsText.setText((int) ((v / 24) / 1) + " drops/min");
                    secondsDropsText.setText("1 drop/" + myFunctions.oneDecimalNumber(60.0 / (v / 24)) + " sec");
                    dropsPerMinute = v / 24 / 1;
                    dropsFactor = 60.0;
                    break;

            }
        }

        // The cast to `int` truncates, so rates under one drop per minute show as 0; these texts
        // are then replaced with readable messages.
        if (minuteDropsText.getText().toString().matches("0 drops/min"))
            minuteDropsText.setText("Less than a drop/min");
        if (secondsDropsText.getText().toString().matches("1 drop/0 sec"))
            secondsDropsText.setText("Too fast rate!");
    }

    /**
     * Both branches recalculate, so durations already entered are converted again with the new
     * unit.
     */
    void setDurationUnit(boolean isHours) {
        if (isHours) {
            durationUnit = ("hours");
            recalculate();
        }
        else {
            durationUnit = ("minutes");
            recalculate();
        }
    }

    /**
     * In bolus mode, "and infuse over <duration> <unit>" is added, with the unit label taken from
     * the spinner in lower case. That works because an `ArrayAdapter` item id equals its position.
     * The undiluted mL appear only for continuous amount entry, not for ampules.
     */
    void showDilutionSummary(Double dose, String drugUnit, double undiluted, double
            diluted) {
        String dur = "";

        if (bolusMode) {
            String durUnit = unitItems.get((int)unitSpinner.getSelectedItemId()).toString().toLowerCase();
            dur = (thirdValue > 0 ? "and infuse over " + myFunctions.formatNumber(thirdValue) + " " + durUnit : "");
        }
        resultText.setText(Html.fromHtml("Dilute  <b>" + myFunctions.oneDecimalNumber(dose) + " " + drugUnit +
                (!bolusMode && !drugUnit.matches("ampules") ? " (" + undiluted + " mL)" : "") + "</b> of " + drug.getGenericName()
                + "  up to  <b>" + myFunctions.oneDecimalNumber(diluted) + " mL </b> of a diluent " + dur));
        preparationResult.setVisibility(View.VISIBLE);
    }

    /**
     * The amount in brackets is the current dose multiplied by the drug's weight and time
     * cofactors. "/kg" is dropped from the unit because the weight has already been applied. With
     * no duration, the " over …" part is left out.
     */
    void showInfuseSummary(Double volume, Double dur, String unit) {
        String over = dur != null ? " over " +
                myFunctions.oneDecimalNumber(dur) + " " + unit : "";
        resultText.setText(Html.fromHtml("Infuse  <b>" + myFunctions.oneDecimalNumber(volume) + " mL </b> (" +
                myFunctions.oneDecimalNumber((drug.getCurrentDose() * drug.weightCofactor * drug.timeCofactor)) + " " + drug.getDoseUnit().replace("/kg", "")
                + ")" + over));
        preparationResult.setVisibility(View.VISIBLE);
    }

    /**
     * Saved under "ampules_mode" so `loadDrug` starts the next continuous drug in the same entry
     * mode.
     */
    void setAmpulesMode(boolean checked) {
        if (!checked) {
            ampulesMode = false;
            prefs.edit().putBoolean("ampules_mode", false).apply();
        } else {
            ampulesMode = true;
            prefs.edit().putBoolean("ampules_mode", true).apply();
        }
    }

    /**
     * Run with a 200 ms delay from `restoreFromDrug`, after the spinner has switched to amount
     * entry.
     */
    private void restoreSavedAmount() {
        secondInput.setText(myFunctions.removeZero(drug.custom_field_4 + ""));
    }

    private void onDilutionToggled(CompoundButton v, boolean isChecked) {
        setDilutionEnabled(isChecked);
    }

    private void onPumpClicked(View ignored) {
        setPumpMode(true);
    }

    private void onDropsClicked(View ignored) {
        setPumpMode(false);
    }

    private void onBackClicked(View ignored) {
        onBackPressed();
    }

    void setupBackButton() {
        backIconWrapper.setOnClickListener((v) -> onBackClicked(v));
    }

    void setInfusionSummaryText(String summary) {
        finalConcText.setText(Html.fromHtml("<u>" + summary + "</u>"));
    }

    /**
     * Posted on `editDrugButton` and run 200 ms later, after the dialog's click handling has
     * returned.
     */
    void hideKeyboardDelayed() {
        editDrugButton.postDelayed(() -> hideKeyboard() , 200);
    }
}
