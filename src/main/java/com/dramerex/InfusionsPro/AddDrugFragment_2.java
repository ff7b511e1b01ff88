/*
 * Shows a drug's notes in a rich-text editor with an importance checkbox. It fills both from the
 * fragment arguments only when they carry edit_mode, and save turns them back into the NOTES and
 * NOTES_IMPORTANCE values the caller stores.
 */
package com.dramerex.InfusionsPro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.HashMap;

import io.github.mthli.knife.KnifeText;

/**
 * The Notes tab of AddDrug: the drug's notes as HTML and whether they are important.
 */
public class AddDrugFragment_2 extends Fragment {

    KnifeText knife;
    CheckBox important;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_drug_2, container, false);
        knife = (KnifeText) v.findViewById(R.id.knife);
        important = (CheckBox) v.findViewById(R.id.important);

        Bundle drug_bundle = getArguments();
        // Without arguments, or outside edit mode, the editor stays blank and the box unticked.
        if (drug_bundle != null && drug_bundle.getBoolean("edit_mode")) {
            if (drug_bundle.getString("NOTES") != null)
                knife.fromHtml(drug_bundle.getString("NOTES"));
            // "2" marks important notes, which the calculator opens and stars.
            important.setChecked("2".equals(drug_bundle.getString("NOTES_IMPORTANCE")));
        }
        return v;
    }

    /**
     * The returned map always holds both keys, and importance is always "1" or "2".
     */
    public HashMap<String, String> save() {
        HashMap<String, String> data = new HashMap<>();
        // Notes that are only white space are saved as an empty string, not as the editor's HTML
        // for blank text.
        data.put("NOTES", knife.getText().toString().trim().isEmpty() ? "" : knife.toHtml());
        data.put("NOTES_IMPORTANCE", important.isChecked() ? "2" : "1");
        return data;
    }
}
