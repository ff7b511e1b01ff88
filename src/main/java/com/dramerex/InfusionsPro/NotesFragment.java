/*
 * Shows a drug's rich-text notes in a collapsible panel and links to the edit screen. onCreateView
 * binds the views; onStart loads the drug by its "_id" argument from DatabaseHelper, fills the
 * KnifeText editor, sets the empty-notes panel and button text, and opens the panel when notes
 * importance is "2". Tapping add_note starts AddDrug with the drug for editing.
 */
package com.dramerex.InfusionsPro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.mthli.knife.KnifeText;

public class NotesFragment extends Fragment {

    View v;
    KnifeText knife;
    LinearLayout notes_toggle,
            notes_wrapper;
    TextView add_note,
            notes_toggle_text;
    ImageView notes_icon;
    Drug drug;
    DatabaseHelper db;
    SharedPreferences settings;
    String drug_id,
            cat_name,
            cat_id;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.fragment_notes, container, false);
        knife = (KnifeText) v.findViewById(R.id.knife);
        notes_toggle = (LinearLayout) v.findViewById(R.id.notes_toggle);
        notes_wrapper = (LinearLayout) v.findViewById(R.id.notes_wrapper);
        notes_icon = (ImageView) v.findViewById(R.id.notes_icon);
        add_note = (TextView) v.findViewById(R.id.add_note);
        notes_toggle_text = (TextView) v.findViewById(R.id.notes_toggle_text);
        settings = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        return v;
    }

    @Override
    public void onStart() {

        super.onStart();
        View view = getView();
        drug_id = getArguments().getString("_id");
        db = DatabaseHelper.getInstance(getContext());
        drug = db.view_drug(drug_id);
        // Notes are stored as HTML and are loaded into the editor only when present.
        if (drug.getNotes() != null)
            knife.fromHtml(drug.getNotes());

        // matches("") is a full-string regex match, so this is true only for null or exactly empty
        // notes. Both branches set the panel, so notes added in AddDrug show on the next start.
        LinearLayout no_note = (LinearLayout) view.findViewById(R.id.no_note);
        if (drug.getNotes() == null || drug.getNotes().matches("")) {
            no_note.setVisibility(View.VISIBLE);
            add_note.setText("Add Notes");
        } else {
            no_note.setVisibility(View.GONE);
            add_note.setText(R.string.edit_notes);
        }

        // The panel starts closed on every start and opens only when importance is exactly "2",
        // which also swaps in a star icon tinted with the ampule form color.
        open_notes(false);
        if (drug.getNotesImportance() != null && drug.getNotesImportance().matches("2")) {
            open_notes(true);
            notes_icon.setImageResource(R.drawable.ic_star_black_24dp);
            notes_icon.setColorFilter(getContext().getResources().getColor(R.color.form_color_ampule));

        }
        notes_toggle.setOnClickListener(new View.OnClickListener() {
            int toggled = 0;

            public void onClick(View v) {
                // The panel opens only when toggled is 0 and the panel is hidden; otherwise it
                // closes, so a panel opened for important notes closes on the first tap.
                if (!(toggled == 0 && notes_wrapper.getVisibility() == View.GONE)) {
                    open_notes(false);
                    toggled = 0;
                } else {
                    open_notes(true);
                    toggled = 1;

                }
            }
        });

        // The database is closed once the drug is read; add_notes passes the drug already loaded
        // rather than querying again.
        db.close();
        add_note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                add_notes();
            }
        });

    }

    /**
     * Pairs panel visibility with the icon's alpha: 0.3 while open and 1 while closed.
     */
    void open_notes(boolean open) {
        if (open) {
            notes_wrapper.setVisibility(View.VISIBLE);
            notes_icon.setAlpha((float) 0.3);
        } else {
            notes_wrapper.setVisibility(View.GONE);
            notes_icon.setAlpha((float) 1);
        }


    }

    //opening the selected drug for edit
    public void add_notes() {
        // AddDrug receives the id, an "edit_notes" flag of "yes" and the loaded drug object.
        Intent intent = new Intent(getContext(), AddDrug.class);
        intent.putExtra("_id", drug_id);
        intent.putExtra("edit_notes", "yes");
        intent.putExtra("drug", drug);
        startActivity(intent);
    }
}
