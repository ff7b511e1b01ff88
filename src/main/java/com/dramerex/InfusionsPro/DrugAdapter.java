/*
 * Feeds a sectioned RecyclerView that lists drugs alphabetically. It places a subheader before
 * each run of drugs whose generic names start with the same character, and supports fast scrolling
 * through SectionIndexer. Item rows show the generic name, trade name, concentration and a
 * continuous or bolus label, and open the drug on tap. Outside multi-select mode a long press
 * opens an edit/delete menu; in multi-select mode a checkbox writes into the hosting DrugsList's
 * selection. The first subheader also carries a backup reminder and an expandable panel for
 * switching, sharing, renaming and deleting collections. Context, settings and the collection
 * lists are filled in the create callbacks and then shared by the bind callbacks, and the Context
 * must be a DrugsList because it is cast to one throughout.
 */
package com.dramerex.InfusionsPro;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.zhukic.sectionedrecyclerview.SectionedRecyclerViewAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The bind callbacks use the positions they receive directly as indexes into drugsList.
 */
public class DrugAdapter extends SectionedRecyclerViewAdapter<DrugAdapter.SubheaderViewHolder, DrugAdapter.MyViewHolder>
        implements SectionIndexer {
    /**
     * Taken from the parent view in each create callback and used by every bind and click handler;
     * it is cast to both Activity and DrugsList.
     */
    Context context;
    private List<Drug> drugsList;
    /**
     * Adapter positions of each section's subheader, filled by getSections and read by
     * getPositionForSection, so getSections must run first.
     */
    private ArrayList<Integer> mSectionPositions;
    /**
     * Set at construction; when true, rows show checkboxes and a tap toggles selection instead of
     * opening the drug.
     */
    boolean multi_select;
    /**
     * files and collectionsNames are parallel lists: the file for a name is found with
     * collectionsNames.indexOf(name), so a duplicated name always resolves to its first entry.
     */
    ArrayList<File> files;
    List<String> collectionsNames;
    /**
     * Preferences file named settings; it holds CURRENT_COLLECTION, the shutdown flag and, keyed
     * by collection name, the set of drug ids shown unlocked.
     */
    SharedPreferences settings;
    Collections collections;
    /**
     * Remembers whether the collections panel is expanded, so rebinding the first subheader
     * restores that state instead of resetting it.
     */
    boolean displayed;
    AnalyticsApplication myApp;
    BillingProcessor bp;
    /**
     * Purchase state passed in at construction; when false, rows not in the current collection's
     * stored id set show a lock.
     */
    boolean bought;

    /**
     * Keeps a reference to the caller's list rather than a copy, so later changes to it are seen
     * here; the Context-dependent fields stay null until the first view holder is created.
     */
    DrugAdapter(List<Drug> drugsList,boolean multi_select,boolean  purchased){
        this.multi_select = multi_select;
        this.drugsList = drugsList;
        bought = purchased;
    }

    @Override
    public Object[] getSections() {
        // Walks the list once, recording each new uppercased first letter in order of first
        // appearance together with the adapter position of its subheader. Each earlier subheader
        // pushes items down by one row, so that position is i plus the sections found so far minus
        // one. For drugs A1, A2, D1, the letter D first appears at i = 2 as the second section,
        // giving 2 + 2 - 1 = 3: row 0 is header A, rows 1 and 2 are the A drugs, and row 3 is
        // header D.
        List<String> sections = new ArrayList<>(26);
        mSectionPositions = new ArrayList<>(26);
        for (int i = 0, size = drugsList.size(); i < size; i++) {
            Drug drug = drugsList.get(i);
            String section = String.valueOf(drug.getGenericName().charAt(0)).toUpperCase();
            if (!sections.contains(section)) {
                sections.add(section);
                mSectionPositions.add(i + sections.size() - 1);
            }
        }
        return sections.toArray(new String[0]);
    }

    @Override
    public int getPositionForSection(int section) {
        // Throws if getSections has not run yet, because the list is still null, or if section is
        // beyond the letters it returned.
        return mSectionPositions.get(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public SubheaderViewHolder onCreateSubheaderViewHolder(ViewGroup parent, int viewType) {
        // Collection files, names and settings are reloaded each time a subheader holder is
        // created, and the subheader binds use whatever was loaded last.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_section_header_layout, parent, false);
        context = parent.getContext();
        collections = new Collections();
        files = collections.availabeCollectionsFiles(context);
        collectionsNames = collections.availabeCollectionsNames(context);
        settings = context.getSharedPreferences("settings",Context.MODE_PRIVATE);
        return new SubheaderViewHolder(view);
    }

    @Override
    public MyViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drug_row, parent, false);
        parent.invalidate();
        context = parent.getContext();
        myApp = (AnalyticsApplication)context.getApplicationContext();
        return new MyViewHolder(view);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    @Override
    public boolean onPlaceSubheaderBetweenItems(int position) {
        // Inserts a subheader after position when the next drug's generic name starts with a
        // different character. Unlike getSections, this comparison is case-sensitive, so names
        // starting with a and A start separate sections.
        Drug drug = drugsList.get(position);
        Drug nextDrug = drugsList.get(position+1);
        return !String.valueOf(drug.getGenericName().charAt(0)).equals(String.valueOf(nextDrug.getGenericName().charAt(0)));
    }

    @Override
    public int getItemSize() {
        return drugsList.size();
    }


    @Override
    public void onBindSubheaderViewHolder(final SubheaderViewHolder subheaderHolder, int nextSectionAdaapterPosition) {
        // The received position is used as an index into drugsList, so the title is the first
        // character, not uppercased, of the first drug following this subheader.
        final Drug drug = drugsList.get(nextSectionAdaapterPosition);
        subheaderHolder.sectionTitle.setText(String.valueOf(drug.getGenericName().charAt(0)));
        // The backup reminder appears only on the very first subheader, and only when
        // myFunctions.numEdits reports more than three edits.
        if (nextSectionAdaapterPosition == 0 && myFunctions.numEdits(context) > 3) {
            subheaderHolder.backup_message.setVisibility(View.VISIBLE);
            myFunctions.touchView(subheaderHolder.backup_message, 0.5f);
            View v = ((Activity) context).getLayoutInflater().inflate(R.layout.backup_message, null);
            // Cleared first, so rebinding this holder shows the reminder once.
            subheaderHolder.backup_message.removeAllViews();
            subheaderHolder.backup_message.addView(v);
            subheaderHolder.backup_message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, Backup.class);
                    context.startActivity(intent);
                }
            });
        } else {
            // A recycled holder may still show the reminder, so every other subheader has to hide
            // it explicitly.
            subheaderHolder.backup_message.setVisibility(View.GONE);
        }
        // The collections panel belongs only to the first subheader and only while the search box
        // is empty, since matches("") is true only for an empty string.
        if (nextSectionAdaapterPosition == 0 && ((DrugsList) context).searchView.getText().toString().matches("")) {
            subheaderHolder.active_collection_name.setText(settings.getString("CURRENT_COLLECTION", "My Collection"));
            subheaderHolder.active_collection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Expanding swaps the collapsed name bar for the full panel and records the
                    // choice in displayed, so it survives rebinding.
                    displayed = true;
                    subheaderHolder.collections_wrapper.setVisibility(View.VISIBLE);
                    subheaderHolder.active_collection.setVisibility(View.GONE);
                }
            });
            subheaderHolder.hide_collections.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    displayed = false;
                    subheaderHolder.collections_wrapper.setVisibility(View.GONE);
                    subheaderHolder.active_collection.setVisibility(View.VISIBLE);
                }
            });

            myFunctions.touchView(subheaderHolder.hide_collections, 0.9f);
            myFunctions.touchView(subheaderHolder.active_collection, 0.9f);
            // Reapplies the stored expanded state on every bind, because the holder may have been
            // recycled while in the other state.
            if (displayed) {
                subheaderHolder.collections_wrapper.setVisibility(View.VISIBLE);
                subheaderHolder.active_collection.setVisibility(View.GONE);
            } else {
                subheaderHolder.collections_wrapper.setVisibility(View.GONE);
                subheaderHolder.active_collection.setVisibility(View.VISIBLE);
            }
            subheaderHolder.backup_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(context, Backup.class);
                    context.startActivity(intent);
                }
            });

            subheaderHolder.download_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, Download.class);
                    context.startActivity(intent);
                }
            });
            subheaderHolder.new_collection_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                                            /*Check if the user needs to buy full version to utilise this function*/
                    if (!bought || !myFunctions.isSelected(context)) {
                        // Reached when bought is false or myFunctions.isSelected is false; the
                        // dialog gets its text through the message argument instead of
                        // AddCollection opening.
                        FragmentManager manager = ((DrugsList) context).getSupportFragmentManager();
                        buyDialog dialog = new buyDialog();
                        Bundle args = new Bundle();
                        args.putString("message", "Sorry, this is feature is locked");
                        dialog.setArguments(args);
                        dialog.show(manager, "buuy");
                    } else {
                        Intent intent = new Intent(context, AddCollection.class);
                        context.startActivity(intent);
                    }

                }
            });
            myFunctions.touchView(subheaderHolder.backup_button, 0.3f);
            myFunctions.touchView(subheaderHolder.new_collection_button, 0.3f);
            myFunctions.touchView(subheaderHolder.download_button, 0.3f);
            // Clears the rows added by an earlier bind, so each rebind lists every collection
            // exactly once.
            subheaderHolder.collection_names_wrapper.removeAllViews();
            for (final String collectionName : collectionsNames) {
                View v = ((DrugsList) context).getLayoutInflater().inflate(R.layout.collection_row, null);
                final ImageView collection_icon = (ImageView) v.findViewById(R.id.collection_icon);
                RelativeLayout dots = (RelativeLayout) v.findViewById(R.id.dots);
                final TextView collection_name_view = (TextView) v.findViewById(R.id.collection_name_view);
                collection_name_view.setText(collectionName);
                subheaderHolder.collection_names_wrapper.addView(v);
                // The row matching the saved CURRENT_COLLECTION is drawn in the primary color; all
                // others are grayed.
                if (collectionName.equals(settings.getString("CURRENT_COLLECTION", ""))) {
                    collection_name_view.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    collection_icon.setColorFilter(context.getResources().getColor(R.color.colorPrimary));
                } else {
                    collection_name_view.setTextColor(context.getResources().getColor(R.color.gray));
                    collection_icon.setColorFilter(context.getResources().getColor(R.color.activity_bg));
                }
                myFunctions.touchView(dots, 0.3f);
                myFunctions.touchView(v, 0.3f);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                                                            /*If the current collection is clicked on, hide the collections_wrapper*/
                        if (collectionName.equals(settings.getString("CURRENT_COLLECTION", ""))) {
                            subheaderHolder.active_collection.setVisibility(View.VISIBLE);
                            subheaderHolder.collections_wrapper.setVisibility(View.GONE);
                        } else if (myFunctions.exceededEdits(context)) {
                            // When myFunctions.exceededEdits is true, switching first asks whether
                            // to back up; only the positive button performs the switch, and the
                            // neutral one opens Backup instead.
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // Imports the file paired with this name, saves the
                                            // name as CURRENT_COLLECTION, then starts
                                            // FirstActivity.
                                            collections.importCollection(context, files.get(collectionsNames.indexOf(collectionName)));
                                            settings.edit().putString("CURRENT_COLLECTION", collectionName).apply();
                                            Toast.makeText(context, "Successfuly changed to: " + collectionName, Toast.LENGTH_SHORT).show();
                                            Intent intent = new Intent(context, FirstActivity.class);
                                            context.startActivity(intent);
                                            break;
                                        case DialogInterface.BUTTON_NEUTRAL:
                                            Intent backup_intent = new Intent(context, Backup.class);
                                            context.startActivity(backup_intent);
                                    }
                                }
                            };
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("ATTENTON").setMessage("You have done some edits without backing-up your collection. Continue switching to this collection or backup first ?")
                                    .setPositiveButton("Continue selecting this collection", dialogClickListener)
                                    .setNeutralButton("Backup First", dialogClickListener).show();
                        } else {
                            // Without that warning the switch happens at once, and DrugsList is
                            // restarted through myFunctions.restartActivity instead of starting
                            // FirstActivity.
                            collections.importCollection(context, files.get(collectionsNames.indexOf(collectionName)));
                            settings.edit().putString("CURRENT_COLLECTION", collectionName).apply();
                            Toast.makeText(context, "Successfuly changed to: " + collectionName, Toast.LENGTH_SHORT).show();
                            myFunctions.restartActivity((DrugsList) context);
                        }
                    }
                });
                dots.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String[] items = {"Select This Collection", "Share/Backup", "Rename", "Delete"};
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // This anonymous ArrayAdapter only recolors each entry's text1 with the
                        // accent color; the entries themselves are added below.
                        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1) {
                            @NonNull
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                TextView text = (TextView) view.findViewById(android.R.id.text1);
                                text.setTextColor(context.getResources().getColor(R.color.colorAccent));
                                return view;
                            }
                        };
                        // Rename and Delete are left out while the shutdown setting is true,
                        // leaving Share/Backup as the only entry.
                        arrayAdapter.add("Share/Backup");
                        if (!settings.getBoolean("shutdown", false)) {
                            arrayAdapter.add("Rename");
                            arrayAdapter.add("Delete");
                        }
                        builder.setTitle(collectionName);
                        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Obtained for every choice; db.getCollectionName gives the active
                                // collection, which each case compares with this row's name.
                                final DatabaseHelper db = DatabaseHelper.getInstance(context);
                                // The switch uses the entry's text rather than which, so each case
                                // stays correct whether or not Rename and Delete were added.
                                switch (arrayAdapter.getItem(which)) {
                                    case "Delete":
                                        // The active collection cannot be deleted. db is closed on
                                        // both branches before the alert or the confirmation
                                        // dialog appears.
                                        if (collectionName.equals(db.getCollectionName())) {
                                            db.close();
                                            myFunctions.showAlert(context, "Sorry, You can't delete the currently active collection.");
                                        } else {
                                            db.close();

                                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    switch (which) {
                                                        case DialogInterface.BUTTON_POSITIVE:
                                                            // Deletes the collection's file and reports success
                                                            // or failure. In either case the activity is
                                                            // finished and restarted with its own intent, so the
                                                            // list is rebuilt.
                                                            if (files.get(collectionsNames.indexOf(collectionName)).delete()) {
                                                                Toast.makeText(context, "Successfully deleted " + collectionName, Toast.LENGTH_SHORT).show();

                                                            } else {
                                                                Toast.makeText(context, "Error occured", Toast.LENGTH_SHORT).show();
                                                            }
                                                            ((Activity) context).finish();
                                                            context.startActivity(((Activity) context).getIntent());
                                                            break;
                                                        case DialogInterface.BUTTON_NEGATIVE:
                                                            break;
                                                    }
                                                }
                                            };
                                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                            builder.setMessage("Sure you want to delete '" + collectionName + "' ?").setPositiveButton("Yes", dialogClickListener)
                                                    .setNegativeButton("No", dialogClickListener).show();
                                        }
                                        break;
                                    case "Share/Backup":
                                        StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
                                        StrictMode.setVmPolicy(vmPolicy);
                                                                                        /*Check if the user needs to buy full version to utilise this function*/
                                        if (!myFunctions.isSelected(context)) {
                                            // Sharing needs only myFunctions.isSelected, not
                                            // bought; the break ends the case before any file is
                                            // touched.
                                            FragmentManager manager = ((DrugsList) context).getSupportFragmentManager();
                                            buyDialog dialog1 = new buyDialog();
                                            Bundle args = new Bundle();
                                            args.putString("message", "Sorry, this is feature is locked");
                                            dialog1.setArguments(args);
                                            dialog1.show(manager, "buuy");
                                            break;
                                        }
                                        // A stored collection that is not the active one is
                                        // packaged from its own file with the false flag.
                                        // Otherwise the live collection is packaged with the true
                                        // flag and a null file, and only this branch resets the
                                        // edit counter through myFunctions.resetEdits.
                                        if (files.get(collectionsNames.indexOf(collectionName)).exists() && !collectionName.equals(db.getCollectionName())) {
                                            Intent intent = new Intent(Intent.ACTION_SEND);
                                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(collections.sharedCollection(context, false, files.get(collectionsNames.indexOf(collectionName)))));
                                            intent.setType("application/zip");
                                            context.startActivity(Intent.createChooser(intent, "Share Collection : " + collectionName));
                                        } else {
                                            Intent intent = new Intent(Intent.ACTION_SEND);
                                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(collections.sharedCollection(context, true, null)));
                                            intent.setType("application/zip");
                                            context.startActivity(Intent.createChooser(intent, "Share Current Collection : " + collectionName));
                                            myFunctions.resetEdits(context);
                                        }
                                        break;
                                    case "Rename":
                                        Intent intent = new Intent(context, EditCollection.class);
                                        // The active collection is passed with the
                                        // current_collection flag, any other by its
                                        // COLLECTION_NAME. DrugsList is finished once
                                        // EditCollection has been started.
                                        if (collectionName.equals(db.getCollectionName())) {
                                            intent.putExtra("current_collection", true);
                                            intent.putExtra("name", "Rename Current Collection");
                                        } else {
                                            intent.putExtra("COLLECTION_NAME", collectionName);
                                            intent.putExtra("name", "Rename Collection");
                                        }
                                        context.startActivity(intent);
                                        ((DrugsList) context).finish();
                                        break;
                                }

                            }
                        });
                        builder.show();
                    }
                });
            }

        }
        else{
            // Every other subheader, and the first one while search text is present, hides both
            // collection views, because holders are recycled between positions.
            subheaderHolder.collections_wrapper.setVisibility(View.GONE);
            subheaderHolder.active_collection.setVisibility(View.GONE);
        }

    }

    @Override
    public void onBindItemViewHolder(final MyViewHolder holder, final int itemPosition) {
        final Drug drug = drugsList.get(itemPosition);
        // Re-read on each bind, because settings is otherwise set only when a subheader holder is
        // created; the current collection name defaults to collection.
        settings = context.getSharedPreferences("settings",Context.MODE_PRIVATE);
        String current = settings.getString("CURRENT_COLLECTION","collection");

        // In the unpaid version a drug is unlocked only when its id is in the string set stored
        // under the current collection's name. A missing set locks every row, and tapping the lock
        // calls DrugsList.buy.
        if(!bought){
            if(settings.getStringSet(current,null) == null || !settings.getStringSet(current,null).contains(drug.getDrug_id())){
                holder.lock.setVisibility(View.VISIBLE);
                holder.lock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((DrugsList) context).buy();
                    }
                });
            }
            else{
                holder.lock.setVisibility(View.GONE);
            }
        }
        else{
            holder.lock.setVisibility(View.GONE);
        }
        holder.genericName.setText(drug.getGenericName());
        holder.tradeName.setText(drug.getTradeName());
        holder.concentration.setText(drug.getConcentration());
        // A missing or empty trade name hides the trade name and makes the placeholder INVISIBLE
        // rather than GONE, so it still takes up its space in the layout.
        if(drug.getTradeName()!= null && !drug.getTradeName().matches("")) {
            holder.tradeName.setVisibility(View.VISIBLE);
            holder.placeholderText.setVisibility(View.GONE);
        }
        else{
            holder.tradeName.setVisibility(View.GONE);
            holder.placeholderText.setVisibility(View.INVISIBLE);
        }
        // The label comes from the per-time text: any value containing min or hour is Continuous
        // with the infinity icon, and anything else is Bolus. A null per-time would throw here.
        if(drug.getPerTime().contains("min") || drug.getPerTime().contains("hour")){
            holder.mode_of_infusion.setText("Continuous");
            holder.icon.setImageResource(R.drawable.ic_all_inclusive_black_24dp);
        }
        else{
            holder.mode_of_infusion.setText("Bolus");
            holder.icon.setImageResource(R.drawable.ic_fast_forward_black_24dp);
        }
        // A tap opens the drug by its id; in multi-select mode this listener is replaced below by
        // one that toggles the checkbox.
        holder.titlesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((DrugsList) context).show_drug(drug.getDrug_id());
            }
        });
        myFunctions.touchView(holder.titlesLayout, 0.5f);
        if(!multi_select) {
            // The edit/delete menu on long press exists only outside multi-select mode.
            holder.titlesLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    drug_settings(drug,itemPosition);
                    // Consumed, so the press does not also open the drug.
                    return true;
                }
            });
        }
        if(multi_select){
            holder.checkBox.setVisibility(View.VISIBLE);
            // In multi-select mode a tap anywhere on the titles area flips the checkbox, which in
            // turn fires the change listener below.
            holder.titlesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(holder.checkBox.isChecked()){
                        holder.checkBox.setChecked(false);
                    }
                    else{
                        holder.checkBox.setChecked(true);
                    }
                }
            });
            // The listener is attached before the checkbox is set from drug.checked, so any change
            // made by that sync reaches this drug's listener and not one left by the drug
            // previously bound to the recycled holder. It mirrors the state into drug.checked and
            // into the activity's selected_drugs_ids, then refreshes the toolbar.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if(checked){
                        drug.setChecked(true);
                        ((DrugsList) context).selected_drugs_ids.put(drug.getDrug_id(),drug.getDrug_id());
                    }
                    else{
                        drug.setChecked(false);
                        ((DrugsList) context).selected_drugs_ids.remove(drug.getDrug_id());
                    }
                    ((DrugsList)context).check_tools_bar();
                }
            });
            if(drug.checked){
                holder.checkBox.setChecked(true);
            }
            else{
                holder.checkBox.setChecked(false);
            }
            // Removes any long-click listener, so a long press cannot open the edit menu while
            // selecting.
            holder.titlesLayout.setOnLongClickListener(null);
        }
        else{
            holder.checkBox.setVisibility(View.GONE);
        }

    }

    /**
     * Shows a menu titled with the drug's generic name offering Edit and Delete. Edit can be
     * blocked by the free-version limit, and Delete asks for confirmation before removing
     * anything.
     */
    private void drug_settings(final Drug drug, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(drug.getGenericName());
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1) {
            @NonNull
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text = (TextView)view.findViewById(android.R.id.text1);
                text.setTextColor(context.getResources().getColor(R.color.colorAccent));
                return view;
            }
        };
        arrayAdapter.add("Edit");
        arrayAdapter.add("Delete");
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Like the collection menu, this switches on the entry's text rather than on
                // which.
                switch(arrayAdapter.getItem(which)){
                    case "Edit":
                        // The limit applies only when myFunctions.isSelected is false and
                        // myFunctions.freeEditsReached is true; otherwise DrugsList.edit_drug
                        // opens the drug by id.
                        if (!myFunctions.isSelected(context) && myFunctions.freeEditsReached(context)) {
                            buyDialog dialog1 = new buyDialog();
                            Bundle args = new Bundle();
                            args.putString("message", "Limit reached. Buy the FULL version for UNLIMITED drugs editing.");
                            dialog1.setArguments(args);
                            dialog1.show(((DrugsList) context).getSupportFragmentManager(), "buy");
                        } else {
                            ((DrugsList) context).edit_drug(drug.getDrug_id());
                        }
                        break;
                    case "Delete":
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Removes the drug by id and closes the helper, restarts the
                                // activity so the list is rebuilt, and counts the deletion with
                                // myFunctions.increaseEdits before the toast.
                                DatabaseHelper db = DatabaseHelper.getInstance(context);
                                db.delete_drug(drug.getDrug_id());
                                db.close();
                                myFunctions.restartActivity((Activity)context);
                                myFunctions.increaseEdits(context);
                                Toast.makeText(context,"Successfully deleted",Toast.LENGTH_SHORT).show();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("Sure you want to delete '"+drug.getGenericName()+"' ?").setPositiveButton("Yes",dialogClickListener)
                            .setNegativeButton("No",dialogClickListener).show();
                    break;
                }
            }
        });
        builder.show();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids follow positions rather than drugs and change
        // whenever items are inserted or removed before them.
        return position;
    }


    /**
     * Looks up the row's views once per holder, so binding only sets values; icon_wrapper maps to
     * the infusion_icon view.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView genericName,placeholderText,mode_of_infusion,tradeName,concentration;
        RelativeLayout titlesLayout,icon_wrapper,lock;
        ImageView icon;
        CheckBox checkBox;

        MyViewHolder(View view) {
            super(view);
            genericName = (TextView) view.findViewById(R.id.genericName);
            placeholderText = (TextView) view.findViewById(R.id.placeholderText);
            mode_of_infusion = (TextView) view.findViewById(R.id.mode_of_infusion);
            tradeName = (TextView) view.findViewById(R.id.tradeName);
            concentration = (TextView) view.findViewById(R.id.concentration);
            titlesLayout = (RelativeLayout)view.findViewById(R.id.titlesLayout);
            icon_wrapper = (RelativeLayout)view.findViewById(R.id.infusion_icon);
            lock = (RelativeLayout) view.findViewById(R.id.lock);
            icon = (ImageView) view.findViewById(R.id.icon);
            checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        }
    }


    /**
     * Holds both the letter title and the collection and backup widgets, which every subheader
     * inflates but only the first subheader shows.
     */
    public static class SubheaderViewHolder extends RecyclerView.ViewHolder{
        TextView sectionTitle,active_collection_name;
        RelativeLayout backup_message,hide_collections,active_collection,backup_button,download_button,new_collection_button;
        LinearLayout section_layout,collection_names_wrapper;
        CardView collections_wrapper;
        public SubheaderViewHolder(View itemView) {
            super(itemView);
            sectionTitle = (TextView) itemView.findViewById(R.id.header_id);
            section_layout = (LinearLayout)itemView.findViewById(R.id.section_layout);
            backup_message =(RelativeLayout)itemView.findViewById(R.id.backup_message);
            hide_collections = (RelativeLayout) itemView.findViewById(R.id.hide_collections);
            collections_wrapper = (CardView) itemView.findViewById(R.id.collections_wrapper);
            active_collection = (RelativeLayout) itemView.findViewById(R.id.active_collection);
            active_collection_name = (TextView) itemView.findViewById(R.id.active_collection_name);
            collection_names_wrapper = (LinearLayout) itemView.findViewById(R.id.collection_names_wrapper);
            backup_button = (RelativeLayout) itemView.findViewById(R.id.backup_button);
            download_button = (RelativeLayout) itemView.findViewById(R.id.download_button);
            new_collection_button = (RelativeLayout) itemView.findViewById(R.id.new_collection_button);
        }
    }

}
