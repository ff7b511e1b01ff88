/*
 * Adds a new drug, or edits one when an "_id" extra is given, across two tabs (General and Notes).
 * In edit mode onCreate loads the drug from DatabaseHelper into drug_bundle, and the pager adapter
 * passes that bundle to the tab fragments as arguments. instantiateItem keeps references to the
 * fragments so checkAndSave can gather each tab's map through its save(). checkAndSave merges the
 * maps into dataAll and runs a chain of checks, each of which can stop with a dialog: max not
 * below min, increment within range, no iu/mEq mismatch, then a unit confirmation. save() then
 * inserts or updates the row and opens DrugsList. The menu's increment dialog only fills
 * new_increment and edited_increment, which are applied during those checks.
 */
package com.dramerex.InfusionsPro;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

public class AddDrug extends OriginActivity {

    /**
     * Creates the two tab fragments and records them in firstFragment and secondFragment as the
     * pager builds them.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    public ViewPager mViewPager;
    Bundle drug_bundle;
    Drug drug;
    HashMap<String,String> generalData;HashMap<String,String> notesData;HashMap<String,String> dataAll;
    DatabaseHelper db;
    /**
     * edit_mode is true only when the "_id" extra is present. For a new drug drug_id stays null,
     * and that null is still passed on to DrugsList.
     */
    boolean edit_mode;String drug_id;
    TextView tv;Toolbar toolbar;AddDrugFragment_1 firstFragment; AddDrugFragment_2 secondFragment;
    SharedPreferences settings;FloatingActionButton save;
    boolean edit_notes;
    EditText userInput;
    /**
     * Text of the increment override as the user typed it, trimmed. Empty means no override, and
     * it is parsed as a number only on save.
     */
    String new_increment = "";
    /**
     * Set by the dialog's "Set" button, or in edit mode when the stored increment is a custom one.
     * While false, the increment is recalculated on save.
     */
    boolean edited_increment;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_drug,menu);
        MenuItem menuItem = menu.findItem(R.id.override_increment);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                LayoutInflater li = LayoutInflater.from(AddDrug.this);
                View promptsView = li.inflate(R.layout.dialog_override_increment, null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    AddDrug.this);

                alertDialogBuilder.setView(promptsView);

                userInput = (EditText) promptsView
                        .findViewById(R.id.editTextDialogUserInput);
                // Reopening the dialog shows the current value, so an earlier override or the
                // stored increment of an edited drug can be adjusted.
                userInput.setText(new_increment);
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("Set",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        new_increment = userInput.getText().toString().trim();
                                        edited_increment = true;
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        // Cancel leaves new_increment and edited_increment as they
                                        // were.
                                        dialog.cancel();
                                    }
                                });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
                // Returning false leaves the click unconsumed, so the normal menu handling still
                // runs after the dialog opens.
                return false;
            }
        });
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_drug);
        Fabric.with(this, new Crashlytics());
        Tracker t = ((AnalyticsApplication)getApplication()).getDefaultTracker();
        t.enableAdvertisingIdCollection(true);
        t.setScreenName("Activity~"+"Add Drug");
        t.send(new HitBuilders.ScreenViewBuilder().build());
        settings = getSharedPreferences("settings", MODE_PRIVATE);
        db = DatabaseHelper.getInstance(this);
        save = (FloatingActionButton)findViewById(R.id.save);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndSave();
            }
        });

        // The presence of the extra decides add versus edit for the whole screen: the title, the
        // bundle, the fragments' arguments and which database call save() uses.
        if(getIntent().getStringExtra("_id")!= null) {
            edit_mode = true;
            drug_id = getIntent().getStringExtra("_id");
        }
        tv = (TextView)findViewById(R.id.toolbar_title);
        tv.setText("Add Drug");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(mViewPager);
        drug_bundle = new Bundle();
        if(edit_mode) {
            // The "edit_notes" extra opens the screen directly on the Notes tab.
            if(getIntent().getStringExtra("edit_notes") != null) {
                mViewPager.setCurrentItem(1);
                edit_notes = true;
            }
            tv.setText("Edit Drug");
            // Every value is copied into drug_bundle as a string, numbers through "" +
            // concatenation (a strength of 2.5 becomes "2.5"), because the fragments read them
            // back from these keys.
            drug = db.view_drug(drug_id);
            // Prefills the override dialog with the stored increment. A custom one (not the one
            // calculated from min and max) counts as edited, so saving keeps it.
            new_increment = ""+drug.getIncDose();
            edited_increment = drug.getIncDose() != myFunctions.calculateIncrement(drug.getMinDose(), drug.getMaxDose());
            drug_bundle.putString("GENERIC_NAME",drug.getGenericName());
            drug_bundle.putString("TRADE_NAME",drug.getTradeName());
            drug_bundle.putString("DOSE_UNIT",drug.getDoseUnit());
            drug_bundle.putString("PER_TIME",drug.getPerTime());
            drug_bundle.putString("DOSE_FORM",drug.getDoseForm());
            drug_bundle.putString("AMOUNT_UNIT",drug.getStrengthUnit());
            drug_bundle.putString("AMOUNT",""+drug.getStrength());
            drug_bundle.putString("SOLVENT",""+drug.getSolvent());
            drug_bundle.putString("SOLVENT_UNIT",""+drug.getSolventUnit());
            drug_bundle.putString("FREQ",""+drug.getFreq());
            drug_bundle.putString("MIN_DOSE",""+drug.getMinDose());
            drug_bundle.putString("MAX_DOSE",""+drug.getMaxDose());
            drug_bundle.putString("INC_DOSE",""+drug.getIncDose());
            drug_bundle.putString("NOTES",drug.getNotes());
            drug_bundle.putString("NOTES_IMPORTANCE",drug.getNotesImportance());
        }
    }
    /**
     * Each tab's map is taken only when its fragment reference has been set. If a fragment is
     * missing, generalData or notesData keeps whatever an earlier call left there. When either map
     * is null nothing is saved and no message appears.
     */
    public void checkAndSave() {
        if (secondFragment != null) {
            notesData = secondFragment.save();
        }
        if (firstFragment != null)
            generalData = firstFragment.save();
        // dataAll is rebuilt on every attempt. Notes entries are added after the general ones, so
        // a key present in both takes the Notes value.
        dataAll = new HashMap<String, String>();
        // Both tabs must have produced data; the inner null check on notesData is always true here.
        if (generalData != null && notesData != null) {
            dataAll.putAll(generalData);
            if (notesData != null) {
                dataAll.putAll(notesData);
            }
            // The checks run in this order and the first failure stops the chain. A failing check
            // has already shown its own dialog, and some of those dialogs (increment "Set to
            // default", units "Yes") go on to save by themselves.
            if (!maxLessThanMin()) {
                if (override_increment_is_correct()) {
                    if(!wrongMixing()) {
                        if(validUnits()) {
                            save();
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes dataAll to the database and leaves for DrugsList. The toast is shown before the
     * write.
     */
    public void save(){
        Toast.makeText(this, "Saved Successfully !", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this,DrugsList.class);
        // Edits update the existing row and bump both edit counters. New drugs are inserted, and
        // the free new-drug counter rises only when myFunctions.isSelected reports false.
        if(edit_mode) {
            intent.putExtra("show_drug",true);
            db.update_drug(dataAll, drug_id);
            myFunctions.increaseEdits(this);
            myFunctions.increaseFreeEdits(this);
        }
        else {
            db.insert_drug(dataAll);
            if(!myFunctions.isSelected(this)){
                myFunctions.increaseFreeNewDrugs(this);
            }
        }
        // "_id" is null for a new drug; "show_drug" is set only after an edit.
        intent.putExtra("_id",drug_id);
        intent.putExtra("NOTES",true);
        startActivity(intent);
        // finish() removes this screen, so going back from DrugsList does not return to the saved
        // form.
        finish();
    }

    /**
     * Asks for confirmation when the strength unit names a mass unit that the dose unit lacks,
     * compared by substring. Example: strength "mg" with dose "mcg/kg/min" fails the mg test
     * because "mcg/kg/min" has no "mg", so the dialog appears; strength "mg" with dose "mg/kg/hr"
     * passes. Both keys must be in dataAll, since contains() is called on the values. It returns
     * false at once; "Yes" calls save() directly without rerunning the earlier checks, and "No"
     * just closes.
     */
    public boolean validUnits(){
        if((dataAll.get("AMOUNT_UNIT").contains("gram") && !dataAll.get("DOSE_UNIT").contains("gram")) || (dataAll.get("AMOUNT_UNIT").contains("mcg") && !dataAll.get("DOSE_UNIT").contains("mcg"))
                || (dataAll.get("AMOUNT_UNIT").contains("mg") && !dataAll.get("DOSE_UNIT").contains("mg")) || (dataAll.get("AMOUNT_UNIT").contains("ng") && !dataAll.get("DOSE_UNIT").contains("ng"))){
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            save();

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked

                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Sure you want to add a drug with '"+dataAll.get("AMOUNT_UNIT")+"' strength unit and a dose of '"+dataAll.get("DOSE_UNIT")+"' unit ?").setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).show();
            return false;
        }
        return true;
    }
    /**
     * Parses both doses as doubles, so non-numeric text throws here. Equal doses pass; only max
     * strictly below min shows the message and stops the save.
     */
    public boolean maxLessThanMin(){
        if(Double.parseDouble(dataAll.get("MAX_DOSE")) < Double.parseDouble(dataAll.get("MIN_DOSE"))){
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Max dose can't be less than min dose.").setPositiveButton("Ok", dialogClickListener).show();
            return true;
        }
        return false;
    }
    /**
     * iu and mEq must appear in both the strength unit and the dose unit, or in neither. Example:
     * strength "iu" with dose "mg/kg" matches the first test, so a toast and a blocking message
     * appear and the save stops.
     */
    public boolean wrongMixing(){
        if((dataAll.get("AMOUNT_UNIT").contains("iu") && !dataAll.get("DOSE_UNIT").contains("iu")) || (dataAll.get("DOSE_UNIT").contains("iu") && !dataAll.get("AMOUNT_UNIT").contains("iu")) || (dataAll.get("AMOUNT_UNIT").contains("mEq")&& !dataAll.get("DOSE_UNIT").contains("mEq")) || (dataAll.get("DOSE_UNIT").contains("mEq") && !dataAll.get("AMOUNT_UNIT").contains("mEq"))){
            Toast.makeText(this, "mixingError", Toast.LENGTH_SHORT).show();
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("'"+dataAll.get("AMOUNT_UNIT")+"' drug can't be used with '" + dataAll.get("DOSE_UNIT")+"' dose unit.").setPositiveButton("Ok", dialogClickListener).show();
            return true;
        }
        return false;
    }
    /**
     * Chooses the increment to save: the override is kept only if the user set it (or the edited
     * drug had a custom one); otherwise it is recalculated from min and max. Example: min 2, max 5
     * and override "4" gives dif 3; since 4 > 3 the dialog appears and the save stops. "Set to
     * default" replaces the value with the calculated one and runs checkAndSave again, while
     * "Dismiss" keeps the override for the user to change.
     */
    private boolean override_increment_is_correct(){
        // Only the exact string "0" triggers recalculation; "0.0" is kept as entered. A lone "."
        // is no number and is recalculated too.
        if(new_increment.matches("") || new_increment.matches("0") || new_increment.matches("\\.") || !edited_increment){
            new_increment = ""+myFunctions.calculateIncrement(Double.parseDouble(dataAll.get("MIN_DOSE")), Double.parseDouble(dataAll.get("MAX_DOSE")));
        }
        dataAll.remove("INC_DOSE");
        // The chosen increment overwrites whatever INC_DOSE the fragments supplied, so this is the
        // value that gets stored.
        dataAll.put("INC_DOSE",new_increment);
        // The one-element array lets the listener write a result, but show() does not wait for a
        // click, so result[0] is still false when returned.
        final boolean[] result = new boolean[1];
        double dif = (Double.parseDouble(dataAll.get("MAX_DOSE")))-(Double.parseDouble(dataAll.get("MIN_DOSE")));
        // When max equals min the difference is 0 and the range check is skipped, so any increment
        // is accepted.
        if(!(dif == 0)) {
            if (!(Double.parseDouble(new_increment) <= dif)) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                result[0] = false;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                new_increment = "" + myFunctions.calculateIncrement(Double.parseDouble(dataAll.get("MIN_DOSE")), Double.parseDouble(dataAll.get("MAX_DOSE")));
                                checkAndSave();
                                break;
                        }

                    }
                };
                AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setMessage("Increment value can't be higher than the difference between min. & max. doses. If you don't know what is this, press 'set to default' and we will do the calculations for you.").setPositiveButton("Dismiss", dialogClickListener)
                        .setNegativeButton("Set to default", dialogClickListener).show();
                return result[0];
            }
        }
        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper obtained in onCreate is closed here when the screen is destroyed.
        db.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up goes through this screen's back handler: the tab step-back and the discard
            // confirmation below.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // Back on the Notes tab returns to General. Back on General asks before discarding, and
        // leaves only on OK.
        if(mViewPager.getCurrentItem()==1){
            mViewPager.setCurrentItem(0);
        }
        else {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            OriginActivity.isAppWentToBg = false;
                            AddDrug.super.onBackPressed();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(AddDrug.this);
            builder.setTitle("Discard ?")
                    .setMessage("Are you sure you want to go back without saving ?")
                    .setPositiveButton("OK",dialogClickListener)
                    .setNegativeButton("Cancel",dialogClickListener)
                    .show();
        }
    }

    /**
     * Fixed two-page adapter whose fragments are built from the shared drug_bundle.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {

                case 0:
                    // The General tab always receives drug_bundle, which is empty when adding. The
                    // Notes tab gets arguments only in edit mode, so for a new drug it has none.
                    AddDrugFragment_1 fragment1 = new AddDrugFragment_1();
                    if(edit_mode) {
                        // Both fragments share this one bundle object, so the flag is visible to
                        // whichever of them reads it.
                        drug_bundle.putBoolean("edit_mode",true);
                    }
                    fragment1.setArguments(drug_bundle);
                    return fragment1;
                case 1:
                    AddDrugFragment_2 fragment2 = new AddDrugFragment_2();
                    if(edit_mode) {
                        drug_bundle.putBoolean("edit_mode",true);
                        fragment2.setArguments(drug_bundle);
                    }
                    return fragment2;
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem returns a fragment the FragmentManager already holds, or
            // creates one through getItem. Capturing the reference here therefore covers reused
            // fragments too, which getItem alone would miss.
            Fragment fragment = (Fragment) super.instantiateItem(container,
                    position);
            switch (position) {
                case 0:
                    firstFragment = (AddDrugFragment_1) fragment;
                    break;
                case 1:
                    secondFragment = (AddDrugFragment_2) fragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {

                case 0:
                    return "General";

                case 1:
                    return "Notes";


            }
            return null;
        }
    }
}
