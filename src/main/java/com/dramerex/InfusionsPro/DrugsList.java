/*
 * Shows the drug list screen: it loads every drug row from the database into drugsList, displays
 * it in an alphabet-indexed RecyclerView, and opens a DrugCalculator fragment over the list when a
 * drug is chosen. Search text, multi-selection mode, the patient weight and the open calculator
 * all rebuild the adapter, and they share drugsList, drug_id and selected_drugs_ids. Weight entry
 * happens in a weightDialog that the screen reopens whenever the application holds no weight
 * bundle. Free-tier limits on adding and deleting drugs depend on myFunctions.isSelected and lead
 * to purchase dialogs handled by the BillingProcessor. onBackPressed unwinds these states one at a
 * time.
 */
package com.dramerex.InfusionsPro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class DrugsList extends OriginActivity implements BillingProcessor.IBillingHandler {
    /**
     * True while the list shows selection checkboxes; multi_mode is the only place that changes
     * it.
     */
    boolean multi = false;
    /**
     * Master list filled once by prepareDrugsData; search results and multi mode build adapters
     * over it or over filtered copies, never replacing it.
     */
    private List<Drug> drugsList = new ArrayList<>();
    RecyclerView.LayoutManager mLayoutManager;
    DrugAdapter mAdapter;
    FragmentManager fm;
    weightDialog weight_dialog;
    ProgressDialog pd;
    FragmentTransaction ft;
    DrugCalculator drugCalc;
    /**
     * Id of the drug whose calculator is open, or the empty string when none is shown;
     * update_weight and onBackPressed test it with matches("").
     */
    String drug_id;
    EditText searchView;
    DatabaseHelper db;
    Cursor c;
    boolean ibw, all_infusion, bought;
    FinalWeight finalWeight;
    TextView weight_title, active_collection_name;
    LinearLayout weight_layout, dim_white, topbar, multi_selection_button,
            tools_bar, slide_menu, restore_purchases_button;
    RelativeLayout active_collection, DrugCalcContainer, back_icon_wrapper,
            search_layout, clear_search, frags_container, slide_menu_wrapper;
    IndexFastScrollRecyclerView recyclerView;
    CardView add_drug;
    LinearLayout tools_delete_button;
    /**
     * Keys are the ids of checked drugs; delete_drugs deletes each key, and check_tools_bar shows
     * the tools bar only while the map is non-empty.
     */
    HashMap<String, String> selected_drugs_ids;
    AnalyticsApplication application;
    /**
     * Parsed from a string preference with default "3", so a stored value that is not an integer
     * makes Integer.parseInt throw in onCreate.
     */
    int dismiss_interval;
    public boolean drugs_expanded;
    SharedPreferences settings;
    BillingProcessor bp;
    public boolean mgDoseView;
    DrawerLayout drawer;
    Tracker mTracker;
    /**
     * Preference key under which the string set of saved drug ids for the active collection is
     * stored.
     */
    String current_collection;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor gets the result first, and only results it does not consume reach
        // the normal activity handling.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order matters here: init must bind the views before any listener or visibility call, the
     * search watcher is attached before the adapter is set, and the adapter is built over
     * drugsList before prepareDrugsData fills it, so the same list object backs the first display.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drugs_list);
        Fabric.with(this, new Crashlytics());
        drug_id = "";
        settings = getSharedPreferences("settings", MODE_PRIVATE);
        application = ((AnalyticsApplication) getApplication());
        mTracker = application.getDefaultTracker();
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.setScreenName("Activity~Drugs List");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        init();
        selected_drugs_ids = new HashMap<>();

        // Billing starts up after the views exist, because restore_purchases_button is hidden
        // below when myFunctions.isSelected already reports true.
        bp = BillingProcessor.newBillingProcessor(this,
                "YOUR_LICENSE_KEY", this);
        bp.initialize();
        bought = myFunctions.isSelected(this);

        if (bought) {
            restore_purchases_button.setVisibility(View.GONE);
        }
        restore_purchases_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads owned purchases and then restarts this activity through myFunctions, so
                // the screen is rebuilt rather than patched in place.
                bp.loadOwnedPurchasesFromGoogle();
                myFunctions.restartActivity(DrugsList.this);
            }
        });
        all_infusion = settings.getBoolean("all_infusion", false);
        mgDoseView = settings.getBoolean("mgDoseView", false);
        dismiss_interval = Integer.parseInt(settings.getString("dismiss_interval", "3"));
        drugs_expanded = settings.getBoolean("expanded_drugs", false);
        fm = getSupportFragmentManager();
        setup_search_view();
        ibw = settings.getBoolean("IBW", false);
        // FinalWeight combines the stored weight bundle with the IBW preference; its message is
        // HTML, which is why Html.fromHtml renders it.
        finalWeight = new FinalWeight(application.getWeight_bundle(), ibw);
        weight_dialog = new weightDialog();
        Bundle bundle = new Bundle();
        bundle.putString("activity_name", "DrugsList");
        weight_dialog.setArguments(bundle);
        weight_title.setText(Html.fromHtml(finalWeight.finalMessage()));
        // Without a weight, onResume opens the dialog anyway.
        if (getIntent().getBooleanExtra("SHOW_WEIGHT_DIALOG", false) && application.getWeight_bundle() != null)
            show_weight_dialog();
        weight_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_weight_dialog();
            }
        });
        // The label uses "My Collection" as its default, while current_collection below uses
        // "collection" as the key default.
        active_collection_name.setText(settings.getString("CURRENT_COLLECTION", "My Collection"));
        active_collection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DrugsList.this, backup_ManageCollections.class);
                startActivity(intent);
            }
        });
        tools_delete_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting with nothing selected does nothing, so no empty confirmation dialog
                // appears.
                if (selected_drugs_ids.size() > 0) {
                    delete_drugs();
                }
            }
        });

        back_icon_wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        myFunctions.touchView(weight_layout, 0.5f);
        myFunctions.touchView(add_drug, 0.5f);
        myFunctions.touchView(tools_delete_button, 0.3f);
        myFunctions.touchView(multi_selection_button, 0.3f);
        myFunctions.touchView(slide_menu_wrapper, 0.3f);
        add_drug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Free-tier rule: with fewer than 8 custom drugs created, the dialog reports 7
                // minus the count, so a count of 3 shows "Only 4"; at a count of 7 it shows "Only
                // 0" but Ok still opens AddDrug, and from 8 on only the buy dialog appears.
                if (!myFunctions.isSelected(DrugsList.this) && myFunctions.getFreeNewDrugs(DrugsList.this) < 8) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    AddDrug();
                                    break;
                                case DialogInterface.BUTTON_NEUTRAL:
                                    new buyDialog().show(getSupportFragmentManager(), "buy");
                                    break;
                            }
                        }
                    };
                    new AlertDialog.Builder(DrugsList.this)
                            .setMessage("Only " + (7 - myFunctions.getFreeNewDrugs(DrugsList.this)) + " free custom drugs are still available. Buy the PRO version for UNLIMITED drugs creation. ")
                            .setPositiveButton("Ok", dialogClickListener)
                            .setNeutralButton("Buy now", dialogClickListener).show();
                } else if (!myFunctions.isSelected(DrugsList.this) && myFunctions.getFreeNewDrugs(DrugsList.this) >= 8) {
                    buyDialog pupup_dialog = new buyDialog();
                    Bundle bundle = new Bundle();
                    bundle.putString("message", "Limit reached. Buy the FULL version for UNLIMITED new drugs.");
                    pupup_dialog.setArguments(bundle);
                    pupup_dialog.show(getSupportFragmentManager(), "buy");
                } else {
                    AddDrug();
                }
            }
        });
        db = DatabaseHelper.getInstance(this);
        c = db.list_all_drugs();
        // An empty table shows the empty-state view instead of the list and keeps the collection
        // switcher visible.
        if (c.getCount() == 0) {
            ((LinearLayout) findViewById(R.id.no_note)).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            active_collection.setVisibility(View.VISIBLE);

        }
        recyclerView.setIndexBarTransparentValue((float) 1.0);
        alternate_indexbar(false);
        mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(false);

        // The adapter holds a reference to drugsList, which is still empty here; prepareDrugsData
        // fills it before setAdapter, so the first layout already sees every row.
        mAdapter = new DrugAdapter(drugsList, false, bought);
        mAdapter.hasStableIds();
        current_collection = settings.getString("CURRENT_COLLECTION", "collection");
        prepareDrugsData();
        // After the first load of a collection its first_save flag is cleared, so the
        // first-13-rows rule in prepareDrugsData runs only once per collection.
        settings.edit().putBoolean("first_save_" + current_collection, false).apply();
        recyclerView.setAdapter(mAdapter);

        // Any touch on the list closes the open calculator and the slide menu; returning false
        // lets the RecyclerView still scroll and handle the touch.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (DrugCalcContainer.getVisibility() == View.VISIBLE) {
                    hide_drug();
                }
                if (slide_menu.getVisibility() == View.VISIBLE) {
                    slide_menu.setVisibility(View.GONE);
                }
                return false;
            }
        });

        searchView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                slide_menu.setVisibility(View.GONE);
                return false;
            }
        });
        // Opening from another screen with show_drug set requires a non-null _id extra, since
        // matches is called on it directly; the calculator opens and the list scrolls to that
        // drug.
        if (getIntent().getBooleanExtra("show_drug", false) && !getIntent().getStringExtra("_id").matches("")) {
            String id = getIntent().getStringExtra("_id");
            show_drug(id);
            scrollToDrug(id);
        }

        multi_selection_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering multi mode closes any open calculator, so the checkboxes and the
                // calculator are never on screen together.
                if (!multi) {
                    multi_mode(true);
                    if (DrugCalcContainer.getVisibility() == View.VISIBLE)
                        hide_drug();
                } else {
                    multi_mode(false);
                }
            }
        });
        slide_menu_wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (slide_menu.getVisibility() == View.GONE) {
                    slide_menu.setVisibility(View.VISIBLE);
                } else {

                    slide_menu.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * Builds a fresh DrugCalculator for the given id in one transaction, removing the previous
     * fragment by its tag first, then dims the index bar, hides the add button, the slide menu and
     * the soft keyboard. drug_id is set last, which update_weight and onBackPressed rely on to
     * know a calculator is open.
     */
    public void show_drug(String id) {
        ft = fm.beginTransaction();
        if (drugCalc != null) {
            ft.remove(fm.findFragmentByTag("drug_frag"));
            drugCalc = null;
        }
        drugCalc = new DrugCalculator();
        Bundle bundle = new Bundle();
        bundle.putString("_id", id);
        drugCalc.setArguments(bundle);
        ft.replace(R.id.frags_container, drugCalc, "drug_frag");
        ft.commit();

        DrugCalcContainer.setVisibility(View.VISIBLE);
        back_icon_wrapper.setVisibility(View.VISIBLE);
        myFunctions.touchView(back_icon_wrapper, 0.3f);
        slide_menu.setVisibility(View.GONE);
        alternate_indexbar(true);
        hideViews();
        drug_id = id;
        slide_menu_wrapper.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(DrugCalcContainer.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Switches the list between two looks: dim search bar and pale index bar while a calculator
     * covers the list, full opacity and darker index text otherwise.
     */
    void alternate_indexbar(boolean calculator_open) {

        if (calculator_open) {
            search_layout.setAlpha((float) 0.1);
            recyclerView.setBackgroundColor(getResources().getColor(R.color.activity_bg));
            recyclerView.setIndexBarColor("#FFF3F3F3");
            recyclerView.setIndexBarTextColor("#FFd6d6d6");
        } else {
            search_layout.setAlpha((float) 0.8);
            recyclerView.setBackgroundColor(getResources().getColor(R.color.white));
            recyclerView.setIndexBarColor("#FFFFFFFF");
            recyclerView.setIndexBarTextColor("#FF4F4F4F");

        }
    }

    /**
     * Opens AddDrug with an _id extra; AddDrug without that extra is reached through the AddDrug
     * method of this class.
     */
    public void edit_drug(String id) {
        Intent intent = new Intent(DrugsList.this, AddDrug.class);
        intent.putExtra("_id", id);
        startActivity(intent);
    }


    /**
     * Reverses show_drug; the add button comes back only outside multi mode, because multi mode
     * keeps it hidden.
     */
    public void hide_drug() {
        back_icon_wrapper.setVisibility(View.GONE);
        if (!multi) showViews();
        alternate_indexbar(false);
        DrugCalcContainer.setVisibility(View.GONE);
        drug_id = "";
        slide_menu_wrapper.setVisibility(View.VISIBLE);

    }

    private void hideViews() {
        add_drug.setVisibility(View.INVISIBLE);
    }

    private void showViews() {
        add_drug.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the soft keyboard closed when the screen starts, even though the search field can take
     * focus.
     */
    protected void onStart() {
        super.onStart();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    /**
     * Called after a new weight is entered. It rebuilds FinalWeight and, unless all_infusion is
     * set, writes the final weight into every drug and swaps in a new adapter. Because that new
     * adapter drops any filter and hides nothing, the end of the method restores the search filter
     * and the open calculator.
     */
    public void update_weight(boolean ibwEnabled) {
        ibw = ibwEnabled;
        finalWeight = new FinalWeight(application.getWeight_bundle(), ibw);
        weight_title.setText(Html.fromHtml(finalWeight.finalMessage()));
        showViews();
        YoYo.with(Techniques.BounceInRight)
                .duration(700)
                .playOn(weight_layout);
        ArrayList<Drug> update_items = new ArrayList<>();
        if (!all_infusion) {
            for (Drug item : drugsList) {
                item.setWeight(finalWeight.getFinalWeight());
                update_items.add(item);
            }
            mAdapter = new DrugAdapter(update_items, false, bought);
            recyclerView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
        String search_text = searchView.getText().toString();
        // The id is copied before setText, because setText triggers the search watcher, which
        // calls hide_drug and clears drug_id.
        String shown_drug_id = drug_id;
        // Setting the same text again runs onTextChanged, which reapplies the filter to the new
        // adapter.
        if (!search_text.matches("") && DrugCalcContainer.getVisibility() == View.GONE) {
            searchView.setText(search_text);
        } else if (!search_text.matches("") && !drug_id.matches("") && DrugCalcContainer.getVisibility() == View.VISIBLE) {
            searchView.setText(search_text);
            show_drug(shown_drug_id);
            scrollToDrug(shown_drug_id);
        } else if (!drug_id.matches("") && DrugCalcContainer.getVisibility() == View.VISIBLE) {
            show_drug(drug_id);
            scrollToDrug(drug_id);
        }

    }

    /**
     * Walks the cursor from the first row to the end, turns each row into a Drug and appends it to
     * drugsList. When myFunctions.isSelected reports false, it also adds ids to the collection's
     * saved set: every drug whose generic name starts with "#", and on a collection's first load
     * the rows at positions 0 through 12. For example, a first load of 20 rows stores the first 13
     * ids, while later loads add only the "#" drugs. Each generic name must be non-empty, since
     * its first character is read.
     */
    private void prepareDrugsData() {
        Set<String> savedState = settings.getStringSet(current_collection, new HashSet<String>());
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {

            Drug drug;
            drug = new Drug();
            drug.setGenericName(c.getString(c.getColumnIndex("GENERIC_NAME")));
            drug.setTradeName(c.getString(c.getColumnIndex("TRADE_NAME")));
            drug.setStrength(c.getString(c.getColumnIndex("AMOUNT")));
            drug.setSolvent(c.getString(c.getColumnIndex("SOLVENT")));
            drug.setSolventUnit(c.getString(c.getColumnIndex("SOLVENT_UNIT")));
            drug.setStrengthUnit(c.getString(c.getColumnIndex("AMOUNT_UNIT")));
            drug.setDrug_id(c.getString(c.getColumnIndex("_id")));
            drug.setPerTime(c.getString(c.getColumnIndex("PER_TIME")));

            drugsList.add(drug);
            if (!myFunctions.isSelected(DrugsList.this)) {
                if (("" + drug.getGenericName().charAt(0)).toLowerCase().matches("#")) {
                    savedState.add(drug.getDrug_id());
                }

                // The position test reduces to position < 13; the first_save flag defaults to true
                // and is cleared in onCreate after this method returns.
                if ((c.getPosition() == 0 || c.getPosition() < 13) && settings.getBoolean("first_save_" + current_collection, true)) {
                    savedState.add(drug.getDrug_id());
                }
            }

        }
        // The set, now including any added ids, is written back under the collection's name.
        settings.edit().putStringSet(current_collection, savedState).apply();

    }

    public void ManageCollections(View view) {
        Intent intent = new Intent(DrugsList.this, backup_ManageCollections.class);
        startActivity(intent);
    }

    public void AddDrug() {
        Intent intent = new Intent(DrugsList.this, AddDrug.class);
        startActivity(intent);
    }

    /**
     * Wires the search box: every text change filters drugsList by generic or trade name and
     * installs a new adapter, and the clear button empties the text, which runs the same filter.
     */
    private void setup_search_view() {
        searchView
                .setHint("Search (Generic or Trade Names)");
        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Matching is a case-insensitive substring test; empty text matches every drug, so
                // clearing the search brings back the full list.
                final String text = s.toString().toLowerCase();
                if (text.matches("")) {
                    showViews();
                    clear_search.setVisibility(View.GONE);
                } else {
                    hideViews();
                    clear_search.setVisibility(View.VISIBLE);
                }
                // Each keystroke closes the calculator, so a shown drug never stays open over a
                // list it may have been filtered out of.
                hide_drug();
                final List<Drug> filteredModelList = new ArrayList<>();
                for (int i = 0; i < drugsList.size(); i++) {
                    if (drugsList.get(i).getGenericName().toLowerCase().contains(text) || drugsList.get(i).getTradeName().toLowerCase().contains(text)) {
                        filteredModelList.add(drugsList.get(i));
                    }
                }
                // The filtered adapter is always built in non-multi mode, so typing shows plain
                // rows even while multi is true.
                mAdapter = new DrugAdapter(filteredModelList, false, bought);
                recyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });


        clear_search.setVisibility(View.GONE);
        clear_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setText("");
                clear_search.setVisibility(View.GONE);
            }
        });
        myFunctions.touchView(clear_search, 0.5f);
    }

    /**
     * The isAdded check keeps the same dialog fragment from being shown twice, which happens when
     * onResume and onDismiss both find no weight bundle.
     */
    private void show_weight_dialog() {
        if (!weight_dialog.isAdded()) {
            weight_dialog.show(fm, "weightDialog");
            hideViews();
            slide_menu.setVisibility(View.GONE);
        }
    }

    /**
     * Binds every view field; it must run before anything in onCreate touches a view.
     */
    private void init() {
        searchView = (EditText) findViewById(R.id.searchView);
        clear_search = (RelativeLayout) findViewById(R.id.clear_search);
        back_icon_wrapper = (RelativeLayout) findViewById(R.id.back_icon_wrapper);
        search_layout = (RelativeLayout) findViewById(R.id.search_layout);
        slide_menu_wrapper = (RelativeLayout) findViewById(R.id.settings_icon_wrapper);
        tools_delete_button = (LinearLayout) findViewById(R.id.tools_delete_button);
        restore_purchases_button = (LinearLayout) findViewById(R.id.restore_purchases);

        recyclerView = (IndexFastScrollRecyclerView) findViewById(R.id.recycler);
        active_collection_name = (TextView) findViewById(R.id.active_collection_name);
        weight_title = (TextView) findViewById(R.id.weight_title);
        weight_layout = (LinearLayout) findViewById(R.id.weight_layout);
        dim_white = (LinearLayout) findViewById(R.id.dim_black);
        topbar = (LinearLayout) findViewById(R.id.topbar);
        multi_selection_button = (LinearLayout) findViewById(R.id.multi_selection_button);
        tools_bar = (LinearLayout) findViewById(R.id.tools_bar);
        slide_menu = (LinearLayout) findViewById(R.id.slide_menu);
        active_collection = (RelativeLayout) findViewById(R.id.active_collection);
        DrugCalcContainer = (RelativeLayout) findViewById(R.id.drug_calc_fragment);
        frags_container = (RelativeLayout) findViewById(R.id.frags_container);
        add_drug = (CardView) findViewById(R.id.add_drug);
    }

    protected void onPause() {
        super.onPause();
        // Sets the flag declared in OriginActivity, true while paused and false again in onResume.
        selected_activity_for_app_pause = true;
    }

    protected void onResume() {
        super.onResume();
        selected_activity_for_app_pause = false;
        // Without a stored weight the screen cannot calculate, so each return to the foreground
        // asks for one.
        if (application.getWeight_bundle() == null) {
            show_weight_dialog();
        }

    }

    /**
     * Enabling swaps in an adapter with the multi flag over the full list and shows the tools bar
     * only if selections already exist. Disabling unchecks every drug, replaces the selection map
     * and restores the normal adapter. Both paths close the slide menu.
     */
    void multi_mode(boolean enable) {
        if (enable) {
            mAdapter = new DrugAdapter(drugsList, true, bought);
            recyclerView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            multi = true;
            hideViews();
            if (!selected_drugs_ids.isEmpty()) tools_bar.setVisibility(View.VISIBLE);
        } else {
            multi = false;
            showViews();
            tools_bar.setVisibility(View.GONE);
            for (Drug drug : drugsList) {
                drug.setChecked(false);
            }
            selected_drugs_ids = new HashMap<>();
            mAdapter = new DrugAdapter(drugsList, false, bought);
            recyclerView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
        slide_menu.setVisibility(View.GONE);


    }

    /**
     * Keeps the tools bar in step with selected_drugs_ids: hidden when the map is empty, shown
     * otherwise.
     */
    void check_tools_bar() {
        if (selected_drugs_ids.isEmpty()) tools_bar.setVisibility(View.GONE);
        else tools_bar.setVisibility(View.VISIBLE);

    }

    /**
     * When myFunctions.isSelected is true, asks to confirm, then deletes each selected id from the
     * database and restarts the activity so the list is rebuilt. Otherwise it shows the buy dialog
     * instead of deleting.
     */
    void delete_drugs() {
        if (myFunctions.isSelected(DrugsList.this)) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            for (Map.Entry<String, String> entry : selected_drugs_ids.entrySet()) {
                                String key = entry.getKey();
                                db.delete_drug(key);
                            }
                            Toast.makeText(application, "Success", Toast.LENGTH_SHORT).show();
                            myFunctions.restartActivity(DrugsList.this);
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(DrugsList.this);
            // Plural ending by count: one selected drug gives "Confirm deleting 1 drug.", three
            // give "Confirm deleting 3 drugs.".
            String tail = selected_drugs_ids.size() > 1 ? "s." : ".";
            builder.setMessage("Confirm deleting " + selected_drugs_ids.size() + " drug" + tail)
                    .setPositiveButton("Confirm", dialogClickListener)
                    .setNeutralButton("Cancel", dialogClickListener).show();

        } else {
            buyDialog dialog = new buyDialog();
            Bundle bundle = new Bundle();
            bundle.putString("message", "This feature is only available for the FULL version.");
            dialog.setArguments(bundle);
            dialog.show(getSupportFragmentManager(), "buy");

        }

    }

    /**
     * Finds the index of the drug with the given id (0 when none matches), then counts the
     * distinct upper-cased first letters of generic names from the top of the list up to and
     * including the target's letter, and scrolls to index plus that count. For example, with A1,
     * A2, B1 and B1 as target, the index is 2, letters A and B give 2, and the scroll goes to
     * position 4.
     */
    void scrollToDrug(String drug_id) {
        String position = "0";
        for (int i = 0; i < drugsList.size(); i++) {
            if (drugsList.get(i).getDrug_id().matches(drug_id)) {
                position = "" + i;
                break;
            }
        }
        List<String> PostSectionsList = new ArrayList<>(26);
        List<String> sectionsList = new ArrayList<>(26);
        for (int i = 0; i < drugsList.size(); i++) {
            String section = String.valueOf(drugsList.get(i).getGenericName().charAt(0)).toUpperCase();
            // Add the first letter of the current section into sectionsList
            if (!sectionsList.contains(section)) {
                sectionsList.add(section);
                // Stops counting once the new letter equals the target drug's first letter, so
                // letters after the target are not counted.
                if (("" + drugsList.get(i).getGenericName().charAt(0)).matches("" + drugsList.get(Integer.parseInt(position)).getGenericName().charAt(0)))
                    break;
            }

        }
        recyclerView.scrollToPosition(Integer.parseInt(position) + PostSectionsList.size() + sectionsList.size());


    }


    /**
     * Unwinds one state per press in this order: close the calculator (and show the add-drug
     * prompt until it has been seen), clear selections but stay in multi mode, leave multi mode,
     * clear the search, and finally open the weight dialog in its closing form through
     * back_intent.
     */
    public void onBackPressed() {
        if (DrugCalcContainer.getVisibility() == View.VISIBLE) {
            hide_drug();
            showViews();
            if (settings.getBoolean("TUT_ADD_DRUG", true))
                material_prompt_add_drug();
            back_icon_wrapper.setVisibility(View.GONE);
        } else if (multi && !selected_drugs_ids.isEmpty()) {
            for (Drug drug : drugsList) {
                drug.setChecked(false);
            }
            selected_drugs_ids = new HashMap<>();
            check_tools_bar();
            // multi_mode(true) builds a new adapter so the now-unchecked rows are redrawn with
            // their checkboxes still shown.
            multi_mode(true);

        } else if (multi) {
            multi_mode(false);

        } else if (!searchView.getText().toString().matches("")) {
            // drug_id is cleared before the text is emptied; the watcher that runs on setText also
            // hides the calculator.
            drug_id = "";
            searchView.setText("");
        } else {
            back_intent();
        }
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is dismissed so it does not outlive the activity window, and the
        // cursor is closed before its database helper.
        super.onDestroy();
        if (pd != null) {
            pd.dismiss();
        }
        if (bp != null) bp.release();

        c.close();
        db.close();
    }

    /**
     * Marks the weight dialog's existing arguments with closing set to true before showing it; the
     * dialog reads these arguments, since the same Bundle object was given to it in onCreate.
     */
    public void back_intent() {
        weight_dialog.getArguments().putBoolean("closing", true);
        show_weight_dialog();

    }

    /**
     * Dropping the weight bundle before finishAffinity means a later launch asks for the weight
     * again.
     */
    public void shutdown_app() {
        application.setWeight_bundle(null);
        finishAffinity();
    }

    /**
     * Runs when the weight dialog closes. The keyboard is hidden after a 10 ms delay so it runs
     * after the dialog has gone. The rating dialog appears when run_times is a multiple of 5 and
     * show_rate is true, so a count of 0 or 10 shows it and 7 does not. If there is still no
     * weight bundle, the weight dialog reopens, and when the final weight is also 0 all activities
     * in this task are finished.
     */
    public void onDismiss() {
        setweight_screen_is_visible = false;
        recyclerView.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) recyclerView
                        .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(recyclerView.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

            }
        }, 10);
        if (settings.getInt("run_times", 0) % 5 == 0 && settings.getBoolean("show_rate", true)) {
            likeDialog pupup_dialog = new likeDialog();
            pupup_dialog.show(fm, "likeDialog");
        }
        if (application.getWeight_bundle() == null) show_weight_dialog();

        if (finalWeight.getFinalWeight() == 0 && application.getWeight_bundle() == null) {
            finishAffinity();

        }
    }

    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
        Toast.makeText(application, "Purchase Successful", Toast.LENGTH_LONG).show();
        myFunctions.restartActivity(DrugsList.this);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Money")
                .setAction("Purchase Successful")
                .build());

    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {
        Toast.makeText(application, "An Error Occured", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBillingInitialized() {
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    /**
     * Highlights the add-drug button with a tutorial prompt; some prompt states store TUT_ADD_DRUG
     * as false, so onBackPressed stops showing it afterwards.
     */
    void material_prompt_add_drug() {
        new MaterialTapTargetPrompt.Builder(DrugsList.this)
                .setTarget(findViewById(R.id.add_drug))
                .setPrimaryText("ADD NEW DRUG")
                .setSecondaryText("You can easily create your own drugs.")
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                        if (state == 3 || state == 6) {
                            settings.edit().putBoolean("TUT_ADD_DRUG", false).apply();
                        }
                    }
                })
                .show();
    }

    /**
     * Opens the purchase dialog without a message argument, unlike the limit and delete paths,
     * which pass one.
     */
    void buy() {
        new buyDialog().show(
                getSupportFragmentManager(), "buy");
    }
}
